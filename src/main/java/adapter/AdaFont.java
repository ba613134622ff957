/*
 * Renders glyphs on demand into cells of one shared GL texture and builds vertex buffers that draw
 * strings from those cells. Glyph metrics come from font.def through getData. getTextureID draws a
 * character with the asset typeface into a small bitmap and uploads it to a free cell. It tracks
 * cells in an LRU list indexed by charMap and evicts a quarter of them when full. bufferStr turns
 * a string into two VBOs of textured quads, cached in strMap by getDrawData. Evictions and the
 * strBuffer glyph budget only set clear; the cached buffers are deleted later, in checkStrMap.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AdaFont {
    /**
     * Scratch space for one cell upload at two bytes per pixel; fontSize * fontSize * 2 must fit
     * in 4096 bytes, so fontSize (text size + 4) can be at most 45.
     */
    private static ByteBuffer buffer = ByteBuffer.allocate(64*64);
    /**
     * Holds one bitmap row, so a cell can be at most 64 pixels wide.
     */
    private static int[] pixels = new int[64];

    /**
     * Shared by every bufferStr call. A glyph takes 6 vertices of 2 floats of 4 bytes, 48 bytes,
     * so 12288 bytes hold 256 glyph quads.
     */
    private static ByteBuffer vBuf = getNativeByteBuffer(256*4*2*6);
    private static ByteBuffer tBuf = getNativeByteBuffer(256*4*2*6);

    /**
     * All zeros; copied into the bitmap to erase the previous glyph, and only the first fontSize *
     * fontSize entries are read.
     */
    private static int[] resetBuffer = new int[136*136];
    /**
     * One-slot array shared by the GL generate and delete calls, so its value must be read right
     * after each call.
     */
    private static int genBuffer[] = new int[1];

    /**
     * Metrics of one glyph as stored in font.def, scaled from font units into pixels by the text
     * size.
     */
    private class Data {
        public float cw;
        public float dw;
        public float dh;
        public float by;
        public float dx;
        // texCoord
        public float tw;
        public float th;

        /**
         * Reads a fixed record: a boolean and a float that are dropped, then advance, width,
         * height, baseline offset and left offset. Here fontSize receives the text size, and size
         * and height receive the texture's width and height.
         */
        public Data(DataInputStream dis,int fontSize,float size,float height) throws IOException {
            dis.readBoolean();
            
            dis.readFloat();
            cw = dis.readFloat();

            dw = dis.readFloat();
            dh = dis.readFloat();
            by = dis.readFloat();
            dx = dis.readFloat();

            // Each box grows by 4 for the 2-pixel padding on each side. For example, dw 0.5 at
            // text size 20 gives ceil(10) + 4 = 14 px, and with a 512-wide texture tw = 14 / 512 ≈
            // 0.0273.
            dw = (float)Math.ceil(dw * fontSize) + 4;
            dh = (float)Math.ceil(dh * fontSize) + 4;
            tw = dw / size;
            th = dh / height;
            dx = (float)Math.floor(dx * fontSize);
            by = (float)Math.ceil(by * fontSize);
            cw = cw * fontSize;
        }
    }

    /**
     * rangeArray holds triples of (start, exclusive end, base), and dataArray[0] is the fallback
     * glyph.
     */
    private Data[] dataArray;
    private int[] rangeArray;

    private int fontSize;

    private int sourceW;
    private int sourceH;

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;

    private char[] charBuffer = new char[1];

    /**
     * Doubly linked LRU entry tying a character to its texture cell id; head is the most recently
     * used entry.
     */
    private class Node {
        public int ch;
        public int id;

        public Node last;
        public Node next;

        public Node(int c,int i) {
            ch = c;
            id = i;
        }
        public boolean equals(Object o) {
            return this.ch == ((Node)o).ch;
        }
    }

    /**
     * limit is the number of cells; free is a stack of unused cell ids, with top as its size.
     */
    private int limit;
    private int[] free;
    private int top;

    private Node head;
    private Node tail;

    /**
     * Mutable so lookups can reuse the shared key field without allocating. The keys stored in the
     * maps are fresh instances, since mutating a stored key would break its hash bucket.
     */
    private class CharKey {
        public int ch;

        public CharKey() {}
        public CharKey(int c) {
            this.ch = c;
        }

        public boolean equals(Object o) {
            if(!(o instanceof CharKey)) {
                return false;
            }
            CharKey k = (CharKey)o;
            return this.ch == k.ch;
        }
        public int hashCode() {
            return ch;
        }
        public CharKey setKey(int c) {
            this.ch = c;
            return this;
        }
    }

    private HashMap<CharKey,Node> charMap = new HashMap<CharKey,Node>();
    /**
     * Keyed by String for getDrawData(String) and by CharKey for getDrawData(int), and the two key
     * types never compare equal. Each value is {texture id, vertex VBO, texcoord VBO, vertex
     * count}.
     */
    private HashMap<Object,int[]> strMap = new HashMap<Object,int[]>();

    private int textureID;
    private float[] textureData;

    /**
     * strBuffer is the glyph budget for cached strings, curBuffer counts glyphs buffered since the
     * last clear, and clear asks for strMap to be dropped at the next checkStrMap.
     */
    private int strBuffer;
    private int curBuffer;
    private boolean clear;

    private CharKey key = new CharKey();

    public AdaFont(int size,int sourceW,int sourceH,int strBuffer) {
        // Loaded straight from assets, so the patch and language lookups of AdaResource don't
        // apply to the typeface, only to font.def.
        Typeface font = Typeface.createFromAsset(AdaResource.getContext().getAssets(),"font.bin");
        try {
            DataInputStream dis = new DataInputStream(AdaResource.getResourceContent("font.def"));
            rangeArray = new int[dis.readInt()];
            for(int i = 0;i < rangeArray.length;i++) {
                rangeArray[i] = dis.readInt();
            }
            dataArray = new Data[dis.readInt()];
            for(int i = 0;i < dataArray.length;i++) {
                dataArray[i] = new Data(dis,size,sourceW,sourceH);
            }
            dis.close();
        } catch (Exception e) {
            // Any read failure, including a short file, aborts construction.
            throw new RuntimeException("Don't load font.def");
        }
        // Each cell is the text size plus 4 pixels, matching the padding added in Data.
        fontSize = size + 4;

        this.sourceW = sourceW;
        this.sourceH = sourceH;
        // Only whole cells count. For example, 512x512 at size 20 gives cells of 24, 21 per row,
        // and 21 * 21 = 441 cells.
        limit = sourceW / fontSize * (sourceH / fontSize);

        bitmap = Bitmap.createBitmap(fontSize,fontSize,Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);

        paint = new Paint();
        paint.setTypeface(font);
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);

        // Filled high to low, so popping free[--top] hands out cell 0 first, then 1, and so on.
        free = new int[limit];
        for(int i = 0;i < limit;i++) {
            free[i] = limit - i - 1;
        }
        top = limit;

        this.strBuffer = strBuffer;
    }

    private static ByteBuffer getNativeByteBuffer(int size) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }

    // GL_TEXTURE_2D, clamped to edge, linear filtering, GL_LUMINANCE_ALPHA / GL_UNSIGNED_BYTE
    private int buildTexture(AdaEGL20 egl) {
        egl.glGenTextures(1,genBuffer,0);
        int previousTexture = egl.bindTexture(AdaEGL20.GL_TEXTURE_2D,genBuffer[0]);
        egl.glTexParameterf(AdaEGL20.GL_TEXTURE_2D,AdaEGL20.GL_TEXTURE_WRAP_S,AdaEGL20.GL_CLAMP_TO_EDGE);
        egl.glTexParameterf(AdaEGL20.GL_TEXTURE_2D,AdaEGL20.GL_TEXTURE_WRAP_T,AdaEGL20.GL_CLAMP_TO_EDGE);
        egl.glTexParameterf(AdaEGL20.GL_TEXTURE_2D,AdaEGL20.GL_TEXTURE_MIN_FILTER,AdaEGL20.GL_LINEAR);
        egl.glTexParameterf(AdaEGL20.GL_TEXTURE_2D,AdaEGL20.GL_TEXTURE_MAG_FILTER,AdaEGL20.GL_LINEAR);
        // Direct buffers start zeroed, so the texture is allocated blank at two bytes per texel,
        // the same layout as each cell upload.
        ByteBuffer b = getNativeByteBuffer(sourceW * sourceH * 2);
        egl.glTexImage2D(AdaEGL20.GL_TEXTURE_2D,0,6410,sourceW,sourceH,0,6410,AdaEGL20.GL_UNSIGNED_BYTE,b);
        // Restores the caller's texture binding.
        egl.bindTexture(AdaEGL20.GL_TEXTURE_2D,previousTexture);
        return genBuffer[0];
    }
    /**
     * The size comes from data.limit(), so the buffer must already be flipped; the new buffer
     * stays bound to target.
     */
    private static int buildBuffer(AdaEGL20 egl,int target,ByteBuffer data) {
        egl.glGenBuffers(1,genBuffer,0);
        egl.glBindBuffer(target,genBuffer[0]);
        egl.glBufferData(target,data.limit(),data,AdaEGL20.GL_STATIC_DRAW);
        return genBuffer[0];
    }

    private Data getData(int ch) {
        // Linear scan of the ranges. For example, a triple (32, 127, 0) maps 'A' (65) to 65 - 32 +
        // 0 + 1 = 34; the +1 skips the fallback at index 0. A character in no range gets
        // dataArray[0].
        for(int i = 0;i < rangeArray.length;i += 3) {
            int start = rangeArray[i + 0];
            int end = rangeArray[i + 1];
            if(ch >= start && ch < end) {
                int index = ch - start + rangeArray[i + 2] + 1;
                return dataArray[index];
            }
        }
        return dataArray[0];
    }
    public float charWidth(int c) {
        return getData(c).cw;
    }

    /**
     * Runs lazily from the first getTextureID. textureData then caches each cell's top-left
     * texture coordinate, two floats per id.
     */
    private void buildTextureBuffer(AdaEGL20 egl) {
        textureID = buildTexture(egl);
        int row = sourceW / fontSize;
        textureData = new float[limit * 2];
        for(int i = 0,tp = 0;i < limit;i++) {
            int x = i % row * fontSize;
            int y = i / row * fontSize;
            float tx = (float)x / (float)sourceW;
            float ty = (float)y / (float)sourceH;
            textureData[tp++] = tx;
            textureData[tp++] = ty;
        }
    }
    private void clearStr(AdaEGL20 egl) {
        for(int[] d : strMap.values()) {
            // Deletes the two VBO names at indices 1 and 2; index 0 is the shared texture, which
            // is kept.
            egl.glDeleteBuffers(2,d,1);
        }
        strMap.clear();
    }
    /**
     * Unlinks the least recently used node at the tail and drops its charMap entry; the list must
     * not be empty.
     */
    private Node removeNode() {
        Node node = tail;
        if(node != head) {
            tail = tail.last;
            tail.next = null;
        } else {
            head = null;
            tail = null;
        }
        charMap.remove(key.setKey(node.ch));
        return node;
    }
    private void appendNode(Node node) {
        if(head != null) {
            node.next = head;
            head.last = node;
            head = node;
        } else {
            head = node;
            tail = node;
        }
        charMap.put(new CharKey(node.ch),node);
    }
    /**
     * Returns null on a miss and moves the node to head on a hit. The first branch unlinks a
     * middle node, the second unlinks a tail that isn't head, and a head node stays where it is.
     */
    private Node getNode(int ch) {
        Node node = charMap.get(key.setKey(ch));
        if(node != null) {
            if(node != head && node != tail) {
                // from list remove node
                node.last.next = node.next;
                node.next.last = node.last;
            } else if(node != head) {
                tail = tail.last;
                tail.next = null;
            }
            if(node != head) {
                // append node to head
                node.last = null;
                node.next = head;
                head.last = node;
                head = node;
            }
        }
        return node;
    }
    private int getTextureID(AdaEGL20 egl,int ch) {
        if(textureID == 0) {
            buildTextureBuffer(egl);
        }
        Node node = getNode(ch);
        if(node != null) {
            return node.id;
        } else if(charMap.size() == limit){
            // Evicts down to three quarters of the cells. For example, 441 cells keep 441 - 110 =
            // 331, freeing 110 ids. Cached strings may point at evicted cells, hence clear.
            int target = limit - (limit >> 2);
            while(charMap.size() > target) {
                Node removed = removeNode();
                free[top++] = removed.id;
            }
            clear = true;
        }

        // Reached on a miss, either with free cells left or after eviction.
        node = new Node(ch,free[--top]);
        appendNode(node);
        // Erases the bitmap, then draws at (2 - dx, 2 + by) so the glyph's left edge and baseline
        // sit inside the 2-pixel padding.
        bitmap.setPixels(resetBuffer,0,fontSize,0,0,fontSize,fontSize);
        charBuffer[0] = (char)ch;
        Data data = getData(ch);
        canvas.drawText(charBuffer,0,1,2-data.dx,2+data.by,paint);
         
        ((Buffer)buffer).clear();
        for(int r = 0;r < fontSize;r++) {
            bitmap.getPixels(pixels,0,fontSize,0,r,fontSize,1);
            for(int c = 0;c < fontSize;c++) {
                // Only alpha carries the glyph: each pixel becomes the bytes 255 then alpha, two
                // bytes per texel, matching the texture allocation.
                int alpha = (pixels[c] & 0xFF000000) >>> 24;
                buffer.put((byte)255);
                buffer.put((byte)alpha);
            }
        }
        ((Buffer)buffer).flip();

        int row = sourceW / fontSize;
        // target
        int dx = node.id % row * fontSize;
        int dy = node.id / row * fontSize;
        // src
        int w = fontSize;
        int h = w;

        int previousTexture = egl.bindTexture(AdaEGL20.GL_TEXTURE_2D,textureID);
        egl.glTexSubImage2D(AdaEGL20.GL_TEXTURE_2D,0,dx,dy,w,h,6410,AdaEGL20.GL_UNSIGNED_BYTE,buffer);
        // Restores the previous binding only if it differed.
        if(previousTexture != textureID) {
            egl.bindTexture(AdaEGL20.GL_TEXTURE_2D,previousTexture);
        }
        return node.id;
    }

    private int[] bufferStr(AdaEGL20 egl,String str,Object key) {
        int[] data = new int[4];
        int length = str.length();

        float cw = 0;
        // A space advances by half the text size; for example, size 20 adds 10 pixels.
        int spaceWidth = (fontSize - 4)/2;
        // spaces and control characters produce no quads
        int skipped = 0;

        ((Buffer)vBuf).clear();
        ((Buffer)tBuf).clear();
        for(int i = 0;i < length;i++) {
            char ch = str.charAt(i);
            if(ch == ' ') {
                cw += spaceWidth;
                skipped++;
                continue;
            } else if(ch < 32) {
                skipped++;
                continue;
            }
            int id = getTextureID(egl,ch);
            Data glyph = getData(ch);

            // The quad is shifted back by the 2-pixel padding, and vTop aligns this glyph's
            // baseline with that of dataArray[0].
            float vLeft = cw + glyph.dx - 2;
            float vTop = dataArray[0].by - glyph.by - 2;
            float vRight = vLeft + glyph.dw;
            float vBottom = vTop + glyph.dh;
            // Texture origin of this cell, read at two floats per id as laid out in
            // buildTextureBuffer.
            int idx = id * 2;
            float tLeft = textureData[idx++];
            float tTop = textureData[idx];
            float tRight = tLeft + glyph.tw;
            float tBottom = tTop + glyph.th;
            
            // Two triangles per glyph, (left-top, left-bottom, right-bottom) and (left-top,
            // right-bottom, right-top), with matching texture coordinates.
            vBuf.putFloat(vLeft);vBuf.putFloat(vTop);
            vBuf.putFloat(vLeft);vBuf.putFloat(vBottom);
            vBuf.putFloat(vRight);vBuf.putFloat(vBottom);
            vBuf.putFloat(vLeft);vBuf.putFloat(vTop);
            vBuf.putFloat(vRight);vBuf.putFloat(vBottom);
            vBuf.putFloat(vRight);vBuf.putFloat(vTop);
            tBuf.putFloat(tLeft);tBuf.putFloat(tTop);
            tBuf.putFloat(tLeft);tBuf.putFloat(tBottom);
            tBuf.putFloat(tRight);tBuf.putFloat(tBottom);
            tBuf.putFloat(tLeft);tBuf.putFloat(tTop);
            tBuf.putFloat(tRight);tBuf.putFloat(tBottom);
            tBuf.putFloat(tRight);tBuf.putFloat(tTop);
            cw += glyph.cw;
        }
        ((Buffer)vBuf).flip();
        ((Buffer)tBuf).flip();
        // Six vertices per drawn glyph; for example, "a b" gives 3 - 1 = 2 glyphs and 12 vertices.
        int count = length - skipped;
        data[0] = textureID;data[1] = buildBuffer(egl,AdaEGL20.GL_ARRAY_BUFFER,vBuf);data[2] = buildBuffer(egl,AdaEGL20.GL_ARRAY_BUFFER,tBuf);data[3] = count * 6;

        // The budget is checked before this string is counted, so the string is still cached; the
        // buffers are dropped only at the next checkStrMap.
        if(curBuffer >= strBuffer) clear = true;
        strMap.put(key,data);
        curBuffer += count;
        return data;
    }
    /**
     * Deletes all cached string buffers, but only if a clear was requested; arrays returned
     * earlier by getDrawData refer to deleted buffers afterwards.
     */
    public void checkStrMap(AdaEGL20 egl) {
        if(!clear) return;
        curBuffer = 0;
        clear = false;
        clearStr(egl);
    }
    /**
     * Drops the texture and every cell assignment, and resets the free stack to its initial order.
     * It also forces the string buffers out, since they reference the old texture. The next glyph
     * request rebuilds the texture.
     */
    public void clearTexture(AdaEGL20 egl) {
        if(textureID != 0) {
            genBuffer[0] = textureID;
            egl.glDeleteTextures(1,genBuffer,0);
            textureID = 0;
        }
        charMap.clear();
        head = null;tail = null;
        for(int i = 0;i < limit;i++) {
            free[i] = limit - i - 1;
        }
        top = limit;

        clear = true;
        checkStrMap(egl);
    }
    public void destroy() {
        bitmap.recycle();
    }
    public int[] getDrawData(AdaEGL20 egl,String str) {
        // A miss builds and caches new buffers; the returned array is the same one held in strMap.
        int[] data = strMap.get(str);
        if(data == null) {
            data = bufferStr(egl,str,str);
        }
        return data;
    }
    public int[] getDrawData(AdaEGL20 egl,int ch) {
        // The lookup reuses the shared key, while the entry is stored under a fresh CharKey.
        int[] data = strMap.get(key.setKey(ch));
        if(data == null) {
            data = bufferStr(egl,String.valueOf((char)ch),new CharKey(ch));
        }
        return data;
    }
}
