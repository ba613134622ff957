/*
 * Records GL activity in place of drawing it: the two draw calls are logged and not passed on,
 * while program creation, clear colour and mask steps still run through AdaEGL20 before being
 * recorded. Each log entry ends with ';', so tests can compare the whole sequence as one string.
 */
package adapter;

import ext.Matrix;
import ext.Program;

import java.util.HashMap;
import java.util.Locale;

/**
 * An AdaEGL20 that logs what each draw asked of GL: program, primitive, count, colour, and where
 * the point (1, 0) lands under the view-model matrix; and the stencil mask steps. Keeps the last
 * clear colour's alpha.
 */
public class GlRecorder extends AdaEGL20 {
    /**
     * Maps program ids to program names, filled when programs are created and read when one is
     * selected.
     */
    private final HashMap<Integer, String> names = new HashMap<Integer, String>();
    public final StringBuilder log = new StringBuilder();
    private String program;
    /**
     * Stays -1 until glClearColor is first called.
     */
    public float clearAlpha = -1;

    public GlRecorder(int width, int height) {
        super(width, height);
    }

    @Override
    public void createProgram(Program p) {
        super.createProgram(p);
        // The id is read after super.createProgram has run.
        names.put(p.program, p.name);
    }

    @Override
    public void setProgram(int id) {
        super.setProgram(id);
        program = names.get(id);
    }

    @Override
    public void glClearColor(float red, float green, float blue, float alpha) {
        super.glClearColor(red, green, blue, alpha);
        clearAlpha = alpha;
    }

    @Override
    public void glDrawArrays(int mode, int first, int count) {
        // super is not called, so nothing reaches GL; only the entry is logged.
        draw(mode, count);
    }

    @Override
    public void glDrawElements(int mode, int count, int type, int offset) {
        draw(mode, count);
    }

    private void draw(int mode, int count) {
        float[] c = getColor();
        Matrix m = getViewModelMatrix();
        // m00 + m03 and m10 + m13 are the x and y of the point (1, 0) under the matrix. An
        // identity matrix logs (1.0,0.0), and a translation by (5, 2) logs (6.0,2.0). Locale.ROOT
        // keeps '.' as the decimal mark.
        log.append(String.format(Locale.ROOT, "%s %d/%d (%.1f,%.1f,%.1f,%.1f) (%.1f,%.1f);", program, mode,
                count, c[0], c[1], c[2], c[3], m.m00 + m.m03, m.m10 + m.m13));
    }

    @Override
    public void defineMask() {
        super.defineMask();
        log.append("define;");
    }

    @Override
    public void startMask() {
        super.startMask();
        log.append("start;");
    }

    @Override
    public void stopMask() {
        super.stopMask();
        log.append("stop;");
    }
}
