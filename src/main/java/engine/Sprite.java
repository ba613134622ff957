package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;
import common.BlendState;
import common.ObjectList;
import engine.detail.DrawCommand;
import engine.detail.RenderSurfaceState;
import engine.detail.ShaderBatchRenderer;
import engine.detail.VideoMemory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

/**
 * A sprite image has software part and graphics part. Software part is a table
 * of regions, frames and parts. Graphics part is texture IDs and vertex,
 * texture coordinate and index buffers.
 *
 * Each image has it's own vertex buffer and texture coordinate buffer. Index
 * buffer is shared between all images.
 */
public class Sprite implements RenderSurfaceState
{
    /**
     * Staging buffers shared by all sprites and only valid during createMesh. 8192 bytes hold 256
     * regions at 32 bytes (eight floats) each, matching the index buffer limit.
     */
    private static ByteBuffer vertexBuffer = BlendState.allocateBuffer(8192);
    private static ByteBuffer texCoordBuffer = BlendState.allocateBuffer(8192);
    private static ObjectList pendingResources = new ObjectList();
    private static int[] tmpHandles = new int[2];
    
    private static ByteBuffer indexBuffer = BlendState.allocateBuffer(2 * 4 * 256);
    static {
        // Identity indices 0 to 1023 fill all 2048 bytes, so one buffer serves every sprite. Four
        // indices per region caps a sprite at 256 regions.
        for (short i = 0; i < 1024; i += 1)
            indexBuffer.putShort(i);
        indexBuffer.flip();
    }

    public static int sharedIndexBufferId = 0;

    private int vertexBufferId;
    private int texCoordBufferId;
    private int lastUsed;

    private int format = 0;
    private int textureId = 0;
    private int alphaTextureId = 0;
    private boolean compressed;
    private boolean mipmapped;

    private int byteCount;
    private short[] regions;
    private short[] frames;
    private float[] parts;

    private int memorySize;
    private int width;
    private int height;
    private int tailSize;
    private String resourceName;

    /**
     * Load image header and tables from resource. Sprite ID is a resource
     * name.
     */
    private Sprite(String spriteID)
    {
        // open image stream
        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(
                    AdaResource.getResourceContent(spriteID))))
        {
            
            MemoryManager.tryAllocate(4096);

            // read file version and image format
            if (stream.readInt() != 110)
                throw new RuntimeException("Image version error " + spriteID);
            stream.skipBytes(17);
            // Format rules used below: 1 and 3 are RGB, 0 and 2 have alpha. 0 and 1 clamp at the
            // edges, 2 and 3 repeat.
            format = stream.readShort();
            compressed = stream.readBoolean();
            mipmapped = stream.readBoolean();

            // read table sizes
            short regionCount = stream.readShort();
            short frameCount = stream.readShort();
            short partsCount = stream.readShort();

            // load regions
            regions = new short[regionCount * 4];
            for (int r = 0; r < regionCount; r += 1)
            {
                // x, y, w, h
                regions[r * 4 + 0] = stream.readShort();
                regions[r * 4 + 1] = stream.readShort();
                regions[r * 4 + 2] = stream.readShort();
                regions[r * 4 + 3] = stream.readShort();
            }

            // load frames
            frames = new short[frameCount * 6];
            for (int f = 0; f < frameCount; f += 1)
            {
                // part base, two more values, w, h, part count
                frames[f * 6 + 0] = stream.readShort();
                frames[f * 6 + 1] = stream.readShort();
                frames[f * 6 + 2] = stream.readShort();
                frames[f * 6 + 3] = stream.readShort();
                frames[f * 6 + 4] = stream.readShort();
                frames[f * 6 + 5] = stream.readShort();
            }

            // load parts
            parts = new float[partsCount * 7];
            for (int p = 0; p < partsCount; p += 1)
            {
                // region, ox, oy, scx, scy, ang, alp
                parts[p * 7 + 0] = stream.readFloat();
                parts[p * 7 + 1] = stream.readFloat();
                parts[p * 7 + 2] = stream.readFloat();
                parts[p * 7 + 3] = stream.readFloat();
                parts[p * 7 + 4] = stream.readFloat();
                parts[p * 7 + 5] = stream.readFloat();
                parts[p * 7 + 6] = stream.readFloat();
            }

            // increase memory counter
            byteCount += regions.length * 2;
            // Only the tables are registered with MemoryManager: 10 regions, 5 frames and 20 parts
            // give 80 + 60 + 560 = 700 bytes.
            byteCount += frames.length * 2;
            byteCount += parts.length * 4;

            // account for vertex and texture coordinate buffers
            memorySize += regions.length / 4 * 48;

            // get base pixel data parameters
            width = stream.readInt();
            height = stream.readInt();
            int pixelByteCount;
            // ETC1 stores half a byte per pixel. Formats 0 and 2 carry a second ETC1 texture for
            // alpha, so they count a full byte per pixel: 256x256 gives 32768 for format 1 or 3,
            // and 65536 for 0 or 2.
            if (compressed)
            {
                // ETC1 data, images with alpha use a second texture
                pixelByteCount = width * height
                        / (format == 1 || format == 3 ? 2 : 1);
            }
            else
            {
                // three bytes per pixel for RGB, four for RGBA
                pixelByteCount = width
                        * height
                        * (format == 1 || format == 3 ? 3
                                : 4);
            }
            if (mipmapped)
                pixelByteCount = pixelByteCount * 135 / 100;
            memorySize += pixelByteCount;

            // bytes remain in stream
            tailSize = stream.available();

            // object created successfully
            resourceName = spriteID;

            // register memory
            MemoryManager.allocate(byteCount);
        }
        catch (Exception err)
        {
            err.printStackTrace( System.out );
            throw new EngineException(1,
                    "Don't load image " + spriteID);

        }
    }

    /**
     * Return pivot offset for horizontal component.
     */
    public static float getAnchorOffsetX( int anchor, float width )
    {
        // Anchors 1, 8 and 5 center horizontally, 2, 3 and 4 align right, any other value aligns
        // left. For width 100, anchor 1 gives -50.
        if ( anchor == 1 || anchor == 8 || anchor == 5 )
            return -width / 2;
        if ( anchor == 2 || anchor == 3 || anchor == 4 )
            return -width;
        
        return 0.0f;
    }
    
    /**
     * Upload memory block to graphics hardware. Target may be
     * GL_ARRAY_BUFFER or GL_ELEMENT_ARRAY_BUFFER.
     */
    public static int uploadBuffer( AdaEGL20 adaGL, int target, ByteBuffer block )
    {
        // Uploads block.limit() bytes, so the buffer must be flipped first. The new buffer stays
        // bound to target afterwards.
        adaGL.glGenBuffers( 1, tmpHandles, 0 );
        adaGL.glBindBuffer( target, tmpHandles[0] );
        adaGL.glBufferData( target, block.limit(), block, AdaEGL20.GL_STATIC_DRAW );

        return tmpHandles[0];
    }

    /**
     * Find an instance of the sprite by its ID. If it is not found or was
     * deleted, new sprite is created.
     */
    public static Sprite load( String ID )
    {
        // Both paths stamp lastUsed with the current frame; isEvictable relies on it.
        Sprite instance = (Sprite) VideoMemory.find( ID );
        if ( instance == null )
        {
            instance = new Sprite( ID );
            instance.lastUsed = GameEngine.getFrameCount();

            VideoMemory.add( instance );
        }
        else
            instance.lastUsed = GameEngine.getFrameCount();

        return instance;
    }
    
    public static void releaseSharedResources( AdaEGL20 adaGL )
    {
        // Resetting the ID makes the next drawRegion upload the index buffer again.
        if ( sharedIndexBufferId != 0 )
        {
            tmpHandles[0] = sharedIndexBufferId;
            adaGL.glDeleteBuffers( 1, tmpHandles, 0 );
            sharedIndexBufferId = 0;
        }
        
        deletePendingResources( adaGL );
    }
    
    /**
     * Draw a nine-frame image stretched to the given size. Frames 0, 2, 6
     * and 8 are corners, frames 1, 3, 5 and 7 are fillers, frame 4 is the
     * center.
     */
    public static void drawStretched( AdaEGL20 adaGL, Sprite sprite, float screenX, float screenY, float width, float height, int anchor )
    {
        // Sizes come from frame 0 for corners, frame 1 for filler width, frame 3 for filler height
        // and frame 6 for bottom height. A zero size skips that piece.
        int cornerWidth = sprite.getFrameAdvance( 0 );
        int cornerHeight = sprite.getFrameHeight( 0 );
        int fillerWidth = sprite.getFrameAdvance( 1 );
        int fillerHeight = sprite.getFrameHeight( 3 );
        int centerWidth = sprite.getFrameAdvance( 4 );
        int centerHeight = sprite.getFrameHeight( 4 );
        int bottomHeight = sprite.getFrameHeight( 6 );
            
        screenX += getAnchorOffsetX( anchor, width );
        // The overlay pass flips the vertical direction of the anchor offset.
        screenY = RenderEngine.isOverlayPass() ? screenY + getAnchorOffsetY( anchor, height )
                : screenY - getAnchorOffsetY( anchor, height );
        
        // top corners
        if ( cornerWidth > 0 && cornerHeight > 0 )
        {
            sprite.drawFrameAt( adaGL, 0, screenX, screenY );
            sprite.drawFrameAt( adaGL, 2, screenX + width - cornerWidth, screenY );
        }
        
        // bottom corners
        if ( cornerWidth > 0 && bottomHeight > 0 )
        {
            float bottomY = screenY + height - bottomHeight;
            sprite.drawFrameAt( adaGL, 6, screenX, bottomY );
            sprite.drawFrameAt( adaGL, 8, screenX + width - cornerWidth, bottomY );
        }
        
        // top and bottom fillers
        if ( cornerHeight > 0 && fillerWidth > 0 )
        {
            adaGL.pushMatrix();
            adaGL.translate( screenX + cornerWidth, screenY, 0.0f );
            // Stretch the filler across the gap: width 200, corners 16 and filler 8 give a scale
            // of (200 - 32) / 8 = 21.
            adaGL.scale( ( width - cornerWidth * 2 ) / fillerWidth, 1.0f, 1.0f );
            sprite.drawFrame( adaGL, 1 );
            
            // Applied after the scale, but y is not scaled, so the move to the bottom row stays in
            // pixels.
            adaGL.translate( 0.0f, height - bottomHeight, 0.0f );
            sprite.drawFrame( adaGL, 7 );
            adaGL.popMatrix();
        }
        
        // left and right fillers
        if ( cornerWidth > 0 && fillerHeight > 0 )
        {
            adaGL.pushMatrix();
            adaGL.translate( screenX, screenY + cornerHeight, 0.0f );
            adaGL.scale( 1.0f, ( height - cornerHeight - bottomHeight ) / fillerHeight, 1.0f );
            sprite.drawFrame( adaGL, 3 );
            
            // Likewise x is not scaled here, so the move to the right column stays in pixels.
            adaGL.translate( width - cornerWidth, 0.0f, 0.0f );
            sprite.drawFrame( adaGL, 5 );
            adaGL.popMatrix();
        }
        
        if ( centerWidth > 0 && centerHeight > 0 )
        {
            // center fill
            adaGL.pushMatrix();
            adaGL.translate( screenX + cornerWidth, screenY + cornerHeight, 0.0f );
            adaGL.scale(
                ( width - cornerWidth * 2 ) / centerWidth,
                ( height - cornerHeight - bottomHeight ) / centerHeight,
                1.0f );
            sprite.drawFrame( adaGL, 4 );
            adaGL.popMatrix();
        }
    }
    
    /**
     * Draw whole sprite scaled to fill given plate.
     */
    public static void drawScaled( AdaEGL20 adaGL, Sprite sprite, int frame, float screenX, float screenY, float width, float height, int anchor )
    {
        // A width or height below 1 falls back to the frame's own size.
        int frameWidth = sprite.getFrameAdvance( frame );
        int frameHeight = sprite.getFrameHeight( frame );
    
        // use real size if 0 is passed
        if ( width < 1.0f ) width = frameWidth;
        if ( height < 1.0f ) height = frameHeight;

        screenX += getAnchorOffsetX( anchor, width );
        screenY = RenderEngine.isOverlayPass() ? screenY + getAnchorOffsetY( anchor, height )
                : screenY - getAnchorOffsetY( anchor, height );

        adaGL.pushMatrix();
        adaGL.translate( screenX, screenY, 0.0f );
        adaGL.scale( width / frameWidth, height / frameHeight, 1.0f );
        sprite.drawFrame( adaGL, frame );
        adaGL.popMatrix();
    }

    /**
     * Return pivot offset for vertical component.
     */
    public static float getAnchorOffsetY( int anchor, float height )
    {
        // Anchors 7, 8 and 3 center vertically, 6, 5 and 4 align to the bottom, any other value
        // aligns to the top.
        if ( anchor == 7 || anchor == 8 || anchor == 3 )
            return -height / 2;
        if ( anchor == 6 || anchor == 5 || anchor == 4 )
            return -height;
        
        return 0;        
    }
    
    public static void deletePendingResources( AdaEGL20 adaGL )
    {
        for ( int i = 0; i < pendingResources.size(); i += 1 )
        {
            int[][] handles = ( int[][] ) pendingResources.get( i );

            int[] buffers = handles[0];
            // Handle 0 is ignored by glDeleteBuffers and glDeleteTextures, so a missing alpha
            // texture needs no special case.
            adaGL.glDeleteBuffers( buffers.length, buffers, 0 );
            
            int[] textures = handles[1];
            adaGL.glDeleteTextures( textures.length, textures, 0 );
        }
        
        pendingResources.clear();
    }
    
    /**
     * Allocate memory for index buffer.
     */
    public static void reserveIndexBuffer()
    {
        VideoMemory.reserve( indexBuffer.capacity() );
    }
    
    /**
     * Upload ETC1 compressed texture to OpenGL creating mip maps if
     * necessary.
     */
    private int uploadCompressedTexture( AdaEGL20 adaGL )
    {
        int glWrap = AdaEGL20.GL_REPEAT;
        if ( format == 1
                || format == 0 )
            glWrap = AdaEGL20.GL_CLAMP_TO_EDGE;
        
        adaGL.glGenTextures( 1, tmpHandles, 0 );
        int currentTexture = adaGL.bindTexture( AdaEGL20.GL_TEXTURE_2D, tmpHandles[0] );
        
        if ( mipmapped == false )
        {
            adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_MIN_FILTER,
                    AdaEGL20.GL_LINEAR );
            adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_MAG_FILTER,
                    AdaEGL20.GL_LINEAR );
            adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_WRAP_S,
                    glWrap );
            adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_WRAP_T,
                    glWrap );
            
            int byteCount = width * height / 2;
            int nextPos = VideoMemory.buffer.position() + byteCount;
            adaGL.glCompressedTexImage2D( AdaEGL20.GL_TEXTURE_2D, 0,
                    AdaEGL20.GL_ETC1_RGB8_OES, width, height, 0, byteCount,
                    VideoMemory.buffer );
            
            // Advance past this image so a second call, for the alpha texture, reads the next
            // block of buffer.
            VideoMemory.buffer.position( nextPos );
        }
        else
        {
            adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_MIN_FILTER,
                    AdaEGL20.GL_LINEAR_MIPMAP_LINEAR );
            adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_MAG_FILTER,
                    AdaEGL20.GL_LINEAR );
            adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_WRAP_S,
                    glWrap );
            adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_WRAP_T,
                    glWrap );
    
            // The chain is treated as square: mipMapWidth is used for both dimensions, down to
            // level 1x1.
            int mipMapWidth = width;
            int level = 0;
            int nextPos = VideoMemory.buffer.position();
            while ( mipMapWidth > 0 )
            {
                // ETC1 works in 4x4 blocks, so levels below 4 still take 8 bytes. 256 wide gives
                // 32768, 8192, 2048, 512, 128, 32, 8, 8, 8 bytes, 43704 in all.
                int realWidth = Math.max( mipMapWidth, 4 );
                int byteCount = realWidth * realWidth / 2;
                
                VideoMemory.buffer.position( nextPos );
                adaGL.glCompressedTexImage2D( AdaEGL20.GL_TEXTURE_2D, level,
                        AdaEGL20.GL_ETC1_RGB8_OES, mipMapWidth, mipMapWidth, 0,
                        byteCount, VideoMemory.buffer );
                
                level += 1;
                mipMapWidth /= 2;
                nextPos += byteCount;
            }
            
            VideoMemory.buffer.position( nextPos );
        }
    
        // Restore the texture binding that bindTexture returned so the caller's state is
        // unchanged.
        adaGL.bindTexture( AdaEGL20.GL_TEXTURE_2D, currentTexture );
        
        return tmpHandles[0];
    }
    
    /**
     * Upload uncompressed texture to graphics memory.
     */
    private int uploadTexture( AdaEGL20 adaGL )
    {
        int glWrap = AdaEGL20.GL_REPEAT;
        if (format == 1 || format == 0)
            glWrap = AdaEGL20.GL_CLAMP_TO_EDGE;
        
        int glFormat = AdaEGL20.GL_RGBA;
        if (format == 1 || format == 3)
            glFormat = AdaEGL20.GL_RGB;
        
        adaGL.glGenTextures( 1, tmpHandles, 0 );
        int currentTexture = adaGL.bindTexture( AdaEGL20.GL_TEXTURE_2D, tmpHandles[0] );
        
        adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_MIN_FILTER,
                AdaEGL20.GL_LINEAR );
        adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_MAG_FILTER,
                AdaEGL20.GL_LINEAR );
        adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_WRAP_S, glWrap );
        adaGL.glTexParameterf( AdaEGL20.GL_TEXTURE_2D, AdaEGL20.GL_TEXTURE_WRAP_T, glWrap );
        // Only level 0 is uploaded here; the mipmapped flag is not consulted for uncompressed
        // images.
        adaGL.glTexImage2D( AdaEGL20.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat,
                AdaEGL20.GL_UNSIGNED_BYTE, VideoMemory.buffer );
        
        adaGL.bindTexture( AdaEGL20.GL_TEXTURE_2D, currentTexture );
        
        return tmpHandles[0];
    }

    /**
     * Load texture to video memory.
     */
    private void loadTexture( AdaEGL20 adaGL )
    {
        loadPixelData();

        if ( compressed )
        {
            textureId = uploadCompressedTexture( adaGL );
            
            // Order matters: the color block comes first in buffer, the alpha block right
            // after it.
            if ( format == 0 || format == 2 )
                alphaTextureId = uploadCompressedTexture( adaGL );
        }
        else
            textureId = uploadTexture( adaGL );
    }
    
    /**
     * Create sprite vertices and texture coordinates and upload them.
     */
    private void createMesh( AdaEGL20 adaGL )
    {
        vertexBuffer.clear();
        texCoordBuffer.clear();

        for ( int i = 0; i < regions.length; i += 4 )
        {
            // region
            float x = regions[i + 0];
            float y = regions[i + 1];
            float w = regions[i + 2];
            float h = regions[i + 3];

            // Four corners in fan order: (0,0), (0,h), (w,h), (w,0). Texture coordinates below
            // follow the same order.
            vertexBuffer.putFloat( 0.0f );
            vertexBuffer.putFloat( 0.0f );
            vertexBuffer.putFloat( 0.0f );

            vertexBuffer.putFloat( h );
            vertexBuffer.putFloat( w );
            vertexBuffer.putFloat( h );

            vertexBuffer.putFloat( w );
            vertexBuffer.putFloat( 0.0f );

            // texture
            float u = x / width;
            float v = y / height;
            float u2 = ( x + w ) / width;
            float v2 = ( y + h ) / height;

            // Region x=16, y=0, w=32, h=32 on a 128x64 image gives u=0.125, v=0, u2=0.375, v2=0.5.
            texCoordBuffer.putFloat( u );
            texCoordBuffer.putFloat( v );

            texCoordBuffer.putFloat( u );    
            texCoordBuffer.putFloat( v2 );

            texCoordBuffer.putFloat( u2 );
            texCoordBuffer.putFloat( v2 );

            texCoordBuffer.putFloat( u2 );
            texCoordBuffer.putFloat( v );
        }

        vertexBuffer.flip();
        texCoordBuffer.flip();

        vertexBufferId = uploadBuffer( adaGL, AdaEGL20.GL_ARRAY_BUFFER, vertexBuffer );
        texCoordBufferId = uploadBuffer( adaGL, AdaEGL20.GL_ARRAY_BUFFER, texCoordBuffer );
    }
    
    /**
     * Unpack pixel data of the image into the shared temporary buffer.
     */
    private boolean loadPixelData()
    {
        // byte size is always uncompressed
        int byteSize = width * height * 4;

        // read stream fully into memory
        VideoMemory.buffer.clear();
        // Width x height x 4 is the upper bound for any format. Reading stops earlier if the gzip
        // data ends.
        MemoryManager.tryAllocate( byteSize );
        
        byte buffer[] = new byte[16 * 1024];
        int chunkSize;

        // open data stream
        try ( DataInputStream stream = new DataInputStream( AdaResource.getResourceContent( resourceName ) ) )
        {
            // Skip the header back to the tail recorded in the constructor. The int read next is
            // not part of the gzip stream.
            stream.skipBytes( stream.available() - tailSize );
            stream.readInt();
            GZIPInputStream imageStream = new GZIPInputStream( stream );

            // read image data into temp buffer
            chunkSize = Math.min( buffer.length, byteSize );
            while ( chunkSize > 0 )
            {
                // Reads in chunks of up to 16 KB and never past byteSize, so buffer gets at
                // most the reserved amount.
                int bytesRead = imageStream.read( buffer, 0, chunkSize );
                if ( bytesRead <= 0  )
                    break;
    
                VideoMemory.buffer.put( buffer, 0, bytesRead );
                byteSize -= bytesRead;
                chunkSize = Math.min( buffer.length, byteSize );
            }

            imageStream.close();
        }
        catch( Exception err )
        {
            err.printStackTrace( System.out );
            throw new EngineException( 4, "Don't load image " + resourceName );
        }

        // Flip so the texture upload reads from position 0 to the bytes actually unpacked.
        VideoMemory.buffer.flip();

        return true;
    }
    
    public int getRegionX( int index )
    {
        return regions[index * 4 + 0];
    }
    
    public int getRegionY( int index )
    {
        return regions[index * 4 + 1];
    }

    public int getRegionWidth( int index )
    {
        return regions[index * 4 + 2];
    }
    
    public int getRegionHeight( int index )
    {
        return regions[index * 4 + 3];
    }
    
    /**
     * Check if sprite may be deleted.
     */
    @Override
    public boolean isEvictable()
    {
        // True once a whole frame has passed without load returning this sprite.
        return lastUsed < GameEngine.getFrameCount();
    }
    
    @Override
    public int getCount()
    {
        return memorySize;
    }
    
    /**
     * Get image width.
     */
    public int getWidth()
    {
        return width;
    }
    
    public int getFrameAdvance( int frame )
    {
        return frames[frame * 6 + 3];
    }
    
    /**
     * Get image height.
     */
    public int getHeight()
    {
        return height;
    }
    
    /**
     * Return number of frame in set image.
     */
    public int getFrameCount()
    {
        return ( frames != null ) ? frames.length / 6 : 0;
    }
    
    /**
     * Return number of regions in set image.
     */
    public int getRegionCount()
    {
        return ( regions != null ) ? regions.length / 4 : 0;
    }
    
    public int getFrameHeight( int frame )
    {
        return frames[frame * 6 + 4];
    }
    
    /**
     * Delete pending resources and load texture and mesh if the texture isn't
     * loaded yet.
     */
    public Sprite preload( AdaEGL20 adaGL )
    {
        // Pending deletions run first so old GL objects are freed before new ones are created.
        if ( textureId == 0 )
        {
            deletePendingResources( adaGL );
            loadTexture( adaGL );
            createMesh( adaGL );
        }

        return this;
    }
    
    /**
     * GL objects are only queued here and deleted later by deletePendingResources on a GL context.
     * The regions check keeps a second release from queueing them twice.
     */
    @Override
    public void release()
    {
        // mark allocated OpenGL resources as unused
        if ( regions != null )
            pendingResources.push( new int[][] {
                { vertexBufferId, texCoordBufferId },
                { textureId, alphaTextureId } } );
        
        regions = null;
        frames = null;
        parts = null;
        
        MemoryManager.free( byteCount );
        byteCount = 0;
        memorySize = 0;
    }
    
    /**
     * Get texture ID for this image. If texture isn't loaded, it is loaded
     * first.
     */
    public int getTextureId( AdaEGL20 adaGL )
    {
        if ( textureId == 0 )
            loadTexture( adaGL );

        return textureId;
    }

    public int getAlphaTextureId( AdaEGL20 adaGL )
    {
        // Checks textureId because the alpha texture is loaded together with it. Returns 0 for
        // images without alpha.
        if ( textureId == 0 )
            loadTexture( adaGL );

        return alphaTextureId;
    }

    @Override
    public boolean equals( Object other )
    {
        // other is a String sprite ID.
        return resourceName.equals( other );
    }
    
    /**
     * A negative part region names a nested frame: -1 draws frame 0, -2 frame 1. Nested frames
     * must not refer back to this frame, or the recursion never ends.
     */
    public void drawFrame( AdaEGL20 adaGL, int frameNumber )
    {
        int partEnd = 0;
        int i;
        
        // get number of parts to draw
        if ( frames == null )
            return;
        if ( frameNumber * 6 >= frames.length )
            return;
        
        i = frames[frameNumber * 6];
        // The part base is a float offset into parts, already multiplied by 7. A base of 14 with 3
        // parts walks floats 14 to 34, i.e. parts 2, 3 and 4.
        partEnd = i + frames[frameNumber * 6 + 5] * 7;
       
        // draw given frame using part list from frame table
        for ( i = frames[frameNumber * 6]; i < partEnd; i += 7 )
        {
            // set part arguments
            int region = ( int ) parts[i + 0];
            int ox = ( int ) parts[i + 1];
            int oy = ( int ) parts[i + 2];
            float scx = parts[i + 3];
            float scy = parts[i + 4];
            float angle = parts[i + 5];
            float alpha = parts[i + 6];
            
            // combine alpha
            float arrayColor[] = adaGL.getColor();
            float oldAlpha = arrayColor[3];
            // Skipping here comes before pushMatrix, so the matrix stack and the color stay
            // balanced for invisible parts.
            if ( alpha < 0.01f || oldAlpha < 0.01f )
                continue;
            if ( alpha < 1.0f )
            {
                arrayColor[3] *= alpha;
                adaGL.setColor( arrayColor );
            }
            
            // transform and draw
            adaGL.pushMatrix();
            if ( ox != 0 || oy != 0 )
                adaGL.translate( ox, oy, 0 );
            if ( angle != 0 )
                adaGL.rotate( angle, 0.0f, 0.0f, 1.0f );
            if ( scx != 1.0f || scy != 1.0f )
                adaGL.scale( scx, scy, 1.0f );

            // draw region directly or using transformation
            if ( region < 0 )
                drawFrame( adaGL, -region - 1 );
            else
                drawRegion( adaGL, region );
            
            // restore alpha
            if ( alpha < 1.0f )
            {
                arrayColor[3] = oldAlpha;
                adaGL.setColor( arrayColor );
            }
            adaGL.popMatrix();
        }
    }
    
    /**
     * Draw sprite frame at movable point.
     */
    public void drawFrameAt( AdaEGL20 adaGL, int n, float x, float y )
    {
        // Push the matrix only for a real offset. This is why drawStretched places its corners
        // through here.
        boolean transform = x != 0.0f || y != 0.0f;
        
        if ( transform )
        {
            adaGL.pushMatrix();
            adaGL.translate( x, y, 0.0f );
        }

        // In the opaque pass the frame is queued instead of drawn immediately.
        if ( RenderEngine.isOpaquePass() )
            RenderEngine.queueDrawWithId( adaGL, this, n );
        else
            drawFrame( adaGL, n );
        
        if ( transform )
            adaGL.popMatrix();
    }
    
    /**
     * This method relies on consecutive numbering of image frames starting from
     * 0 single digit. Image frames MUST be in the exact order of their
     * numbering.
     */
    public void drawNumber( AdaEGL20 adaGL, int n, int sign, int interval, float screenX, float screenY, int anchor )
    {
        int baseFrame = 0;
        
        // digits[0] holds the digit count, digits start at index 2
        char digits[] = BlendState.toDigits( n );
        // Fixed-width layout based on frame 0: n = 123 with advance 10 and interval 2 gives 3 x 12
        // = 36, and the anchor uses 34.
        int width = digits[baseFrame] + ( sign == 1 ? 1 : 0 );
        width *= getFrameAdvance( baseFrame ) + interval;
        
        screenX += getAnchorOffsetX( anchor, width - interval );
        screenY = RenderEngine.isOverlayPass() ? screenY + getAnchorOffsetY( anchor, getFrameHeight( baseFrame ) )
                : screenY - getAnchorOffsetY( anchor, getFrameHeight( baseFrame ) );
        
        if ( sign == 1 )
        {
            // Frame 10 is the minus sign and frame 11 the sign shown for other values. Frames 0 to
            // 9 must be digits.
            baseFrame = n < 0 ? 10 : 11;
            drawFrameAt( adaGL, baseFrame, screenX, screenY );
            screenX += getFrameAdvance( 0 ) + interval;
        }
        
        for ( int i = 0; i < digits[0]; i += 1 )
        {
            baseFrame = digits[i + 2] - '0';
            drawFrameAt( adaGL, baseFrame, screenX, screenY );
            screenX += getFrameAdvance( 0 ) + interval;
        }
    }
    
    /**
     * Draw text as a group of separate characters having screen position the
     * same as for integer method of the same name. If provided character
     * doesn't have frame in an image, it is simply ignored. Note: intervals
     * can be negative.
     */
    public void drawText( AdaEGL20 adaGL, String text, int interval,
            float screenX, float screenY, int anchor )
    {
        int baseFrame = 0;
        if ( text == null )
            return;
        
        int maxFrame = frames.length / 6 - 1;
        
        // Width counts every character, including skipped ones, so the anchor is based on
        // text.length().
        int width = text.length() * ( getFrameAdvance( baseFrame ) + interval );
        width -= interval;
        screenX += getAnchorOffsetX( anchor, width );
        screenY = RenderEngine.isOverlayPass() ? screenY + getAnchorOffsetY( anchor, getFrameHeight( baseFrame ) )
                : screenY - getAnchorOffsetY( anchor, getFrameHeight( baseFrame ) );
        
        for ( int i = 0; i < text.length(); i += 1 )
        {            
            // Digits map to frames 0 to 9, ':' and ';' to 10 and 11, and 'a' becomes 49 - 37 = 12.
            // Characters below '0' and from '<' to '`' have no frame and are skipped.
            baseFrame = text.charAt( i ) - '0';
            
            // lower-case letters map to frames starting at 12
            if ( baseFrame > 11 )
                baseFrame = baseFrame < 'a' - '0' ? -1 : baseFrame - 37;
            
            // check if character exists in frame set
            if ( baseFrame < 0 || baseFrame > maxFrame )
                continue;

            drawFrameAt( adaGL, baseFrame, screenX, screenY );
            screenX += getFrameAdvance( 0 ) + interval;
        }
    }
    
    /**
     * Draw a single region as a mesh.
     */
    public void drawRegion( AdaEGL20 adaGL, int region )
    {
        ShaderBatchRenderer renderer = ShaderRegistry
                .getCurrentShader();
        
        // While the renderer's state flag is set, nothing is drawn.
        if ( ShaderBatchRenderer.getStateFlag() )
            return;
        
        // single mesh draw
        if ( regions == null )
            return;
        
        if ( sharedIndexBufferId == 0 )
            sharedIndexBufferId = uploadBuffer( adaGL, AdaEGL20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer );
        
        if ( textureId == 0 )
            loadTexture( adaGL );
        
        if ( vertexBufferId == 0 )
            createMesh( adaGL );
        
        DrawCommand command = BlendState.obtainDrawCommand();
        command.textureId = textureId;
        command.alphaTextureId = alphaTextureId;
        command.positionBuffer = vertexBufferId;
        command.textureCoordBuffer = texCoordBufferId;
        command.indexBuffer = sharedIndexBufferId;
        
        // Byte offset into the shared index buffer: each region owns four consecutive shorts (8
        // bytes), so region 3 starts at byte 24 and draws indices 12 to 15, which are the four
        // vertices createMesh wrote for it.
        command.indexOffset = region * 8;
        
        // The alpha texture is used only when one was uploaded.
        renderer.drawFanMesh( adaGL, command, alphaTextureId > 0 );
    }
}
