package engine.detail;

/**
 * One queued renderer operation, taken from RenderEngine's pool. opcode selects the replay;
 * target is the object (or, for the generic call, the name), extra a second object.
 */
public class RenderCommand {
    public int opcode;
    public Object target;
    public Object extra;
    public int arg0;
    public int arg1;
    public int arg2;
    public int arg3;
    public int arg4;
    public int arg5;
    public int arg6;
    public int arg7;
}
