/*
 * Draws lines, rectangles, arcs and polylines through the current batch shader. Each one writes
 * float x,y pairs into a reusable byte buffer and passes it to drawBuffer with a primitive type, a
 * first vertex and a vertex count. Arcs instead reuse a unit circle that initCircle builds once,
 * placed with matrix translate, rotate and scale. initCircle must run before any drawArc call,
 * because only it fills the circle buffer. Every draw method returns early without drawing when
 * the batch renderer's state flag is set.
 */
package extend;

import adapter.AdaEGL20;

import common.BlendState;
import common.ObjectList;
import engine.MemoryManager;
import engine.ShaderRegistry;
import engine.detail.ShaderBatchRenderer;
import engine.detail.Variant;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ShapeRenderer {

    private static ByteBuffer circleVertices;
    private static ByteBuffer vertexBuffer;

    static {
        // 2896 bytes hold the centre plus 361 rim points as two 4-byte floats each: 362 * 8 =
        // 2896.
        circleVertices = BlendState.allocateBuffer(2896);
        // 1024 bytes hold 256 floats, that is 128 x,y vertices, which bounds the coordinate list
        // drawPolyline can take.
        vertexBuffer = BlendState.allocateBuffer(1024);
    }

    public static void initCircle() {
        MemoryManager.allocate(circleVertices.capacity());
        MemoryManager.allocate(vertexBuffer.capacity());
        int i = 0;
        // Vertex 0 is the centre at the origin, so fan-style draws can start from it.
        circleVertices.putFloat(0.0f);
        circleVertices.putFloat(0.0f);
        // Degrees 0 through 360 inclusive give 361 rim points, and the last one repeats the first
        // to close the circle.
        do {
            double a = Math.toRadians(i);
            circleVertices.putFloat((float) Math.cos(a));
            circleVertices.putFloat((float) Math.sin(a));
            i++;
        } while (i <= 360);
        ((Buffer) circleVertices).flip();
    }

    public static void drawLine(AdaEGL20 egl, float x1, float y1, float x2, float y2) {
        ShaderBatchRenderer renderer = ShaderRegistry.getCurrentShader();
        // This guard runs before any buffer is touched, so a skipped draw leaves the buffer as it
        // was.
        if (ShaderBatchRenderer.getStateFlag()) {
            return;
        }
        ((Buffer) vertexBuffer).clear();
        // The clear before this resets position and limit so the previous shape's floats are
        // overwritten, and the flip after it limits the buffer to the floats just written.
        vertexBuffer.putFloat(x1);
        vertexBuffer.putFloat(y1);
        vertexBuffer.putFloat(x2);
        vertexBuffer.putFloat(y2);
        ((Buffer) vertexBuffer).flip();
        // Primitive type 1 from vertex 0 with two vertices draws the single segment.
        renderer.drawBuffer(egl, vertexBuffer, 1, 0, 2);
    }

    public static void drawRect(AdaEGL20 egl, float x, float y, float width, float height, int mode) {
        ShaderBatchRenderer renderer = ShaderRegistry.getCurrentShader();
        if (ShaderBatchRenderer.getStateFlag()) {
            return;
        }
        ((Buffer) vertexBuffer).clear();
        // Corners run from (x+width, y+height) around to (x+width, y).
        vertexBuffer.putFloat(x + width);
        vertexBuffer.putFloat(y + height);
        vertexBuffer.putFloat(x);
        vertexBuffer.putFloat(y + height);
        vertexBuffer.putFloat(x);
        vertexBuffer.putFloat(y);
        vertexBuffer.putFloat(x + width);
        vertexBuffer.putFloat(y);
        ((Buffer) vertexBuffer).flip();
        // The four corners are drawn with the caller's primitive type.
        renderer.drawBuffer(egl, vertexBuffer, mode, 0, 4);
    }

    public static void drawArc(AdaEGL20 egl, int cx, int cy, int radius, int startAngle, int sweepAngle, int primitiveType) {
        ShaderBatchRenderer renderer = ShaderRegistry.getCurrentShader();
        if (ShaderBatchRenderer.getStateFlag()) {
            return;
        }
        // Maps the unit circle to its place: scaled by radius, rotated so rim vertex 1 lies at
        // startAngle, then moved to the centre.
        egl.pushMatrix();
        egl.translate(cx, cy, 0.0f);
        egl.rotate(startAngle, 0.0f, 0.0f, 1.0f);
        egl.scale(radius, radius, 1.0f);
        int offset = 0;
        // The sweep direction is ignored and the sweep is capped at a full turn. Types other than
        // 3 add two vertices, so a sweep of 360 uses all 362.
        // Type 3 skips only the centre, so it starts at the 0 degree rim vertex.
        int count = Math.min(360, Math.abs(sweepAngle));
        // Example: a sweep of 90 with a type other than 3 draws from offset 0 with count 92, which
        // is the centre plus rim points 0 to 90 degrees. With type 3 it draws from offset 1 with
        // count 91, which is rim points 0 to 90.
        if (primitiveType != 3) {
            count += 2;
        } else {
            offset = 1;
            count += 1;
        }
        renderer.drawBuffer(egl, circleVertices, primitiveType, offset, count);
        egl.popMatrix();
    }

    /**
     * coords is a flat x,y list of Variants. The vertex count is size / 2 rounded down, so an odd
     * trailing value is written but not drawn.
     */
    public static void drawPolyline(AdaEGL20 egl, ObjectList coords, int primitiveType) {
        ShaderBatchRenderer renderer = ShaderRegistry.getCurrentShader();
        if (ShaderBatchRenderer.getStateFlag()) {
            return;
        }
        ((Buffer) vertexBuffer).clear();
        for (int i = 0; i < coords.size(); i++) {
            // Each coordinate is read with getInt and stored as a float.
            vertexBuffer.putFloat(((Variant) coords.get(i)).getInt());
        }
        ((Buffer) vertexBuffer).flip();
        renderer.drawBuffer(egl, vertexBuffer, primitiveType, 0, coords.size() / 2);
    }
}
