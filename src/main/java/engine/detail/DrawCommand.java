package engine.detail;

/**
 * One GPU batch for ShaderBatchRenderer, taken from BlendState's pool. indexOffset is a byte
 * offset into the bound element buffer and elementCount the number of indices (or vertices for
 * glDrawArrays).
 */
public class DrawCommand {
    public int textureId;
    /**
     * Alpha texture, bound on unit 1; 0 when the image has none.
     */
    public int alphaTextureId;
    public int positionBuffer;
    public int textureCoordBuffer;
    public int normalBuffer;
    /**
     * Four floats a vertex: bone index and weight pairs.
     */
    public int boneBuffer;
    public int indexBuffer;
    public int indexOffset;
    public int elementCount;

    /**
     * Skinning: bone matrix slots (16 floats each) and the map of face vertices to slots.
     */
    public float[] boneMatrices = new float[64 * 16];
    public int boneMatrixCount;
    public int[] boneSlots = new int[64];
    public int boneSlotCount;

    /**
     * Particles: two vec4 a particle, up to 56 particles.
     */
    public float[] vertices = new float[56 * 8];
    public int count;
}
