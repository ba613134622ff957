/*
 * Loads a packed mesh resource in two phases. The constructor reads the header, the per-submesh
 * records and a trailing short list, and skips the vertex streams while counting their upload
 * size. On first draw, uploadBuffers rereads the same resource and decodes those streams into GPU
 * buffers. A resource flagged as a skeleton stops after its header and keeps only a NavMesh. draw
 * culls by alpha and bounding sphere, then either renders at once through drawPass, which fills
 * the static batchList via buildBatches, or queues the mesh in RenderEngine. load caches instances
 * in VideoMemory and stamps the frame, and release queues buffer ids in a static list that
 * deleteBuffers frees once a GL context is available.
 */
package engine.detail;

import adapter.AdaEGL20;
import adapter.AdaResource;

import android.opengl.GLES20;

import common.BlendState;
import common.IntStack;
import common.ObjectList;

import engine.EngineException;
import engine.GameEngine;
import engine.MemoryManager;
import engine.Module;
import engine.RenderEngine;
import engine.ShaderRegistry;
import engine.Sprite;

import extend.Animation2;
import extend.NavMesh;

import ext.Matrix;
import ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;

public class Mesh implements RenderSurfaceState {
   
	/**
	 * Shared by every Mesh: buildBatches clears and refills it on each call, so its commands
	 * describe only the mesh that built batches most recently.
	 */
	private static ObjectList batchList = new ObjectList();
	/**
	 * Holds the five-id arrays queued by release. The ids are deleted later in deleteBuffers,
	 * because release receives no GL context.
	 */
	private static ObjectList bufferIdList = new ObjectList();
    /**
     * Scratch vector reused by isVisible to hold the transformed center without allocating.
     */
    private static Vector3 tmpCenter = new Vector3();
    
    /**
     * Set only for skeleton resources; on that path the render fields below keep their defaults.
     */
    private NavMesh skeleton;
    
    private boolean hasBlend;
    private boolean hasBones;
    private boolean hasDepthWrite;
    private boolean hasCull;

    private Vector3 center;
    /**
     * Bounding-sphere radius in model space; isVisible scales it by the view-model matrix.
     */
    private float radius;

    /**
     * Three ints per submesh, which buildBatches reads as sprite tag index, starting face and face
     * count.
     */
    private int[] indices;
    /**
     * Signed bone-slot bytes for each submesh, indexed like the records in indices.
     */
    private int[][] faceVertexIndices;
    /**
     * Trailing short list; collectIndices passes it on, and draw reads entries 5 and 7.
     */
    private short[] shortIndices;

    private String resourceName;
    private int memorySize;
    /**
     * Estimated float-buffer bytes of all vertex streams, reported by getCount.
     */
    private int vertexBytes;
    /**
     * Bytes remaining after radius; uploadBuffers skips available() minus this value to land at
     * the position stream.
     */
    private int dataSize;
	/**
	 * Stays 0 until uploadBuffers runs; buildBatches treats 0 as meaning the buffers are not
	 * uploaded yet.
	 */
	private int vertexVbo;
	private int normalVbo;
	private int uvVbo;
	private int boneVbo;
	private int indexVbo;
	/**
	 * Frame number stamped by load; isEvictable compares it with the current frame.
	 */
	private int lastUsedFrame;
    
    /**
     * Throws EngineException on any failure, including a version mismatch, because the catch below
     * wraps every exception.
     */
    public Mesh(String resource) {
    	try {
        	DataInputStream input = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(resource)));
        	// Checks that there is room for twice the resource's remaining bytes before parsing.
        	MemoryManager.tryAllocate(input.available() * 2);
        	
        	int meshVersionMagic = input.readInt();
        	// The RuntimeException is caught below and rethrown as EngineException, with its stack
        	// trace printed first.
        	if (meshVersionMagic != 0x78) {
        		throw new RuntimeException("Mesh version error " + resource);
        	}
        	
        	boolean isSkeleton     = input.readBoolean();
        	if (isSkeleton) {
        		skeleton = new NavMesh(input);
                // Returns early, skipping the render fields and the MemoryManager.allocate call at
                // the end.
                memorySize = skeleton.getMemorySize();
    			input.close();
        		resourceName = resource;
        		return;
        	}
        	
        	hasBlend      = input.readBoolean();
        	hasDepthWrite = input.readBoolean();
        	hasCull       = input.readBoolean();
            
            center = new Vector3(input.readFloat(), input.readFloat(), input.readFloat());
            radius = input.readFloat();
            dataSize = input.available();
            
            float[] posOffset = new float[3];
            float[] posScale = new float[3];
            for (int i = 0; i < 3; i++) {
            	posOffset[i] = input.readFloat();
            	posScale[i] = input.readFloat();
            }
            int positionCount = input.readInt();
            // Each position is three shorts, so 6 bytes; doubling gives the float size, e.g. 100
            // positions skip 600 bytes and add 1200.
            int positionSize = 3 * 2 * positionCount; // file size, vbo size is positionCount * 3 * 4
            vertexBytes += positionSize * 2;
            input.skipBytes(positionSize);
            
            int normalCount = input.readInt();
            // Each normal is three signed bytes; times 4 gives floats, e.g. 10 normals skip 30
            // bytes and add 120.
            int normalSize = 3 * 1 * normalCount; // file size, vbo size is normalCount * 3 * 4
            vertexBytes += normalSize * 4;
            input.skipBytes(normalSize);
            
            float[] uvOffset = new float[2];
            float[] uvScale = new float[2];
            for (int i = 0; i < 2; i++) {
            	uvOffset[i] = input.readFloat();
            	uvScale[i] = input.readFloat();
            }
            int uvCount = input.readInt();
            // Each UV is two shorts, so 4 bytes, doubled for floats.
            int uvBufferSize = 2 * 2 * uvCount; // file size, vbo size is uvCount * 2 * 4
            vertexBytes += uvBufferSize * 2;
            input.skipBytes(uvBufferSize);
            
            int weightCount = input.readInt();
            // Each weight entry is four bytes, times 4 for floats; uploadBuffers expands each byte
            // to one float.
            int weightBufferSize = 4 * 1 * weightCount; // file size, vbo size is weightCount * 4 * 4
            vertexBytes += weightBufferSize * 4;
            input.skipBytes(weightBufferSize);
            
            // Any weight data marks the mesh as having bones.
            hasBones = (weightCount > 0);
            
            int faceCount = input.readInt();
            // Each face is three shorts, and it is doubled like the position stream.
            int faceBufferSize = 3 * 2 * faceCount; // file size, vbo size is faceCount * 3 * 4
            vertexBytes += faceBufferSize * 2;
            input.skipBytes(faceBufferSize);
            
            // Each submesh record holds three ints, then a short count of signed bone-slot bytes;
            // a negative slot is skipped when batches are built.
            int submeshCount = input.readInt();
            indices = new int[submeshCount * 3];
            faceVertexIndices = new int[submeshCount][];
            for (int i = 0; i < submeshCount; i++) {
                int ofs = i * 3;
                indices[ofs + 0] = input.readInt();
                indices[ofs + 1] = input.readInt();
                indices[ofs + 2] = input.readInt();
                // The count is a signed short, and each slot is read as a signed byte, so slots
                // from -128 to 127 are possible; negative ones are skipped later.
                int fvcnt = input.readShort();
                int[] fvs = new int[fvcnt];
                for (int j = 0; j < fvcnt; j++) {
                    fvs[j] = input.readByte();
                }
                faceVertexIndices[i] = fvs;
            }
            // memorySize tracks the submesh table and the short list only; the vertex streams are
            // counted separately in vertexBytes.
            memorySize += indices.length * 2;
            
            int shortCount = input.readInt();
            shortIndices = new short[shortCount];
            for (int i = 0; i < shortCount; i++) {
                shortIndices[i] = input.readShort();
            }
            memorySize += shortCount * 2;
			
			input.close();
			resourceName = resource;
            // Allocation happens only after the whole file has parsed, so a failed load reserves
            // nothing here.
            MemoryManager.allocate(memorySize);
		} catch (Exception e) {
            e.printStackTrace(System.out);
			throw new EngineException(1, "Don't load " + resource);
		}
	}
    
    /**
     * Returns the cached mesh when one exists. Both paths stamp the current frame, which isEvictable
     * compares against.
     */
    public static Mesh load(String resource) {
    	Mesh mesh = (Mesh) VideoMemory.find(resource);
    	if (mesh == null) {
    		mesh = new Mesh(resource);
    		mesh.lastUsedFrame = GameEngine.getFrameCount();
    		VideoMemory.add(mesh);
    	} else {
    		mesh.lastUsedFrame = GameEngine.getFrameCount();
    	}
    	return mesh;
    }
    
    /**
     * Frees the GPU buffers queued by release, the only resources this class defers.
     */
    public static void releaseAll(AdaEGL20 gl) {
    	deleteBuffers(gl);
    }
    
    
    /**
     * Acts only in the opaque pass and only when a current tag is set. It passes prepareFit the
     * requested width divided by the sprite's region-0 width (64 over a 32-wide region gives 2)
     * and a layer one above the current one, then queues the sprite if prepareFit agrees. The push
     * and pop keep any matrix change local.
     */
    public static void drawFit(AdaEGL20 gl, float width) {
        if (!RenderEngine.isOpaquePass()) {
            return;
        }
		String res = RenderEngine.getCurrentTag();
		if (res == null) {
			return;
		}
		Sprite spr = Sprite.load(res);
		gl.pushMatrix();
		if (BlendState.prepareFit(gl, width / spr.getRegionWidth(0), RenderEngine.getCurrentLayer() + 1)) {
	    	RenderEngine.queueDrawWithId(gl, Sprite.load(res), 0);
		}
		gl.popMatrix();
    }
    
    /**
     * Deletes every queued id array, then empties the queue. Zero ids, such as an unset normal or
     * bone VBO, are ignored by glDeleteBuffers.
     */
    public static void deleteBuffers(AdaEGL20 gl) {
    	for (int i = 0, n = bufferIdList.size(); i < n; i++) {
    		int[] ids = (int[]) bufferIdList.get(i);
    		gl.glDeleteBuffers(ids.length, ids, 0);
    	}
    	bufferIdList.clear();
    }
    
	/**
	 * Rebuilds the shared batch list, one command per submesh record, so earlier results are
	 * overwritten. Record fields: [0] picks the sprite tag, [1] times 6 gives the byte offset into
	 * the index buffer (4 becomes 24), [2] times 3 gives the index count.
	 */
	private boolean buildBatches(AdaEGL20 gl2, ScratchBuffer matrices, String[] logicTags) {
		// Each record is three ints, so a 12-entry table gives 4 submeshes.
		int submeshCount = indices.length / 3;
    	batchList.clear();
    	// Lazily uploads GPU data the first time this mesh builds batches.
    	if (vertexVbo == 0) {
    		uploadBuffers(gl2);
    	}
    	for (int i = 0; i < submeshCount; i++) {
    		DrawCommand batch = BlendState.obtainDrawCommand();
    		batchList.add(batch);
            int ofs = i * 3;
            int indexOffset = indices[ofs+1] * 2 * 3;
            int indexCount = indices[ofs+2] * 3;
            Sprite spr = Sprite.load(logicTags[indices[ofs+0]]);
            batch.textureId = spr.getTextureId(gl2);
            batch.alphaTextureId = spr.getAlphaTextureId(gl2);
            // A null matrix buffer selects the path without bones, so no bone data is copied.
            if (matrices != null) {
	            int[] fvs = faceVertexIndices[i];
                System.arraycopy(fvs, 0, batch.boneSlots, 0, fvs.length);
                batch.boneSlotCount = fvs.length;
                int count = 0;
                for (int j = 0; j < fvs.length; j++) {
                	if (fvs[j] >= 0) {
                		// Matrix j of the scratch data (16 floats from offset j<<4) lands in slot
                		// fvs[j]. For example, fvs {2,-1,0} copies matrix 0 to slot 2 and matrix 2
                		// to slot 0, so the count is 2.
                		System.arraycopy(matrices.getData(), j << 4, batch.boneMatrices, fvs[j] << 4, 16);
                		count++;
                	}
                }
	            batch.boneMatrixCount = count;
            }
            batch.positionBuffer = vertexVbo;
            batch.normalBuffer = normalVbo;
            batch.textureCoordBuffer = uvVbo;
            batch.boneBuffer = boneVbo;
            batch.indexBuffer = indexVbo;
            batch.indexOffset = indexOffset;
            batch.elementCount = indexCount;
    	}
    	// Needs at least one submesh; only the first batch decides whether an alpha texture is in
    	// use.
    	return ((DrawCommand) batchList.get(0)).alphaTextureId > 0;
	}
	
	/**
	 * Rereads the resource and decodes each stream into VideoMemory.buffer as floats, in the same
	 * order the constructor skipped them. Each filled buffer is flipped and then uploaded.
	 */
	private void uploadBuffers(AdaEGL20 gl2) {
		try {
			DataInputStream input = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(resourceName)));
			MemoryManager.tryAllocate(input.available() * 2);
			
			// Sprite and Module release their pending GL resources before the new buffers are
			// created.
			Sprite.deletePendingResources(gl2);
			Module.releaseGl(gl2);
			
	    	// Jumps past the header. For example, with 500 bytes available and a dataSize of 450,
	    	// it skips 50 bytes.
	    	input.skipBytes(input.available() - dataSize);
	    	
            float[] posOffset = new float[3];
            float[] posScale = new float[3];
            for (int i = 0; i < 3; i++) {
            	posOffset[i] = input.readFloat();
            	posScale[i] = input.readFloat();
            }
            int positionCount = input.readInt();
            ((Buffer) VideoMemory.buffer).clear();
            for (int i = 0; i < positionCount; i++) {
                for (int j = 0; j < 3; j++) {
                    // Dequantizes as offset plus scale times the stored short, e.g. offset 1,
                    // scale 0.5 and short 4 give 3.
                    VideoMemory.buffer.putFloat(posOffset[j] + posScale[j] * input.readShort());
                }
            }
			((Buffer) VideoMemory.buffer).flip();
			vertexVbo = Sprite.uploadBuffer(gl2, GLES20.GL_ARRAY_BUFFER, VideoMemory.buffer);
            
            int normalCount = input.readInt();
            ((Buffer) VideoMemory.buffer).clear();
            for (int i = 0; i < normalCount; i++) {
                for (int j = 0; j < 3; j++) {
                    // Maps each signed byte to roughly -1..1, e.g. -128 gives -1 and 64 gives 0.5.
                    VideoMemory.buffer.putFloat(input.readByte() / 128.0f);
                }
            }
			((Buffer) VideoMemory.buffer).flip();
			// The normal and bone weight VBOs stay 0 when their streams are empty.
			if (VideoMemory.buffer.limit() > 0) {
				normalVbo = Sprite.uploadBuffer(gl2, GLES20.GL_ARRAY_BUFFER, VideoMemory.buffer);
			}
			
            float[] uvOffset = new float[2];
            float[] uvScale = new float[2];
            for (int i = 0; i < 2; i++) {
            	uvOffset[i] = input.readFloat();
            	uvScale[i] = input.readFloat();
            }
            int uvCount = input.readInt();
            ((Buffer) VideoMemory.buffer).clear();
            for (int i = 0; i < uvCount; i++) {
                for (int j = 0; j < 2; j++) {
                    VideoMemory.buffer.putFloat(uvOffset[j] + uvScale[j] * input.readShort());
                }
            }
			((Buffer) VideoMemory.buffer).flip();
			uvVbo = Sprite.uploadBuffer(gl2, GLES20.GL_ARRAY_BUFFER, VideoMemory.buffer);
			
            int weightCount = input.readInt();
            ((Buffer) VideoMemory.buffer).clear();
            for (int i = 0; i < weightCount * 4; i++) {
                float c = input.readByte();
                if ((i & 1) == 1) {
                    // Every odd component, a bone weight, is scaled by 0.01, e.g. 50 becomes 0.5.
                    c *= 0.01f;
                }
                VideoMemory.buffer.putFloat(c);
            }
			((Buffer) VideoMemory.buffer).flip();
			if (VideoMemory.buffer.limit() > 0) {
				boneVbo = Sprite.uploadBuffer(gl2, GLES20.GL_ARRAY_BUFFER, VideoMemory.buffer);
			}
			
            int faceCount = input.readInt();
			((Buffer) VideoMemory.buffer).clear();
            for (int i = 0; i < faceCount * 3; i++) {
            	// Face indices are copied as raw shorts, with no rescaling.
            	VideoMemory.buffer.putShort(input.readShort());
            }
			((Buffer) VideoMemory.buffer).flip();
			indexVbo = Sprite.uploadBuffer(gl2, GLES20.GL_ARRAY_BUFFER, VideoMemory.buffer);
			
	    	input.close();
		} catch (Exception e) {
            e.printStackTrace(System.out);
			throw new EngineException(1, "Don't load " + resourceName);
		}
	}
    
    /**
     * Skips meshes with alpha below 0.01 and meshes outside the frustum. It draws at once when
     * alpha is 1 and the mesh is not a blend mesh lacking both depth write and culling; every
     * other case goes to RenderEngine's deferred queue.
     */
    public void draw(AdaEGL20 gl2, ScratchBuffer matrices, String[] logicTags) {
        float[] color = gl2.getColor();
        if (color[3] < 0.01f) {
            return;
        }
        if (!isVisible(gl2, matrices)) {
        	return;
        }
        
        boolean deferred = (color[3] < 1);
        deferred = deferred || (hasBlend && !hasDepthWrite && !hasCull);
        if (!deferred) {
        	// The alpha pass is requested only when blend, depth write and cull are all set.
        	drawPass(gl2, matrices, logicTags, hasBlend && hasDepthWrite && hasCull);
        	if (matrices == null && shortIndices.length > 7) {
        		// Reads entries 5 and 7, so a list shorter than one header and seven values fits
        		// nothing.
        		float width = Math.max(shortIndices[5], shortIndices[7]);
        		// Uses twice the larger of entries 5 and 7, e.g. 10 and 12 give a width of 24.
        		drawFit(gl2, 2 * width);
        	}
            return;
        }
        RenderEngine.queueDetailDraw(gl2, this, matrices, logicTags);
    }

    /**
     * Returns without drawing when the shader batch state flag is set.
     */
    public void drawPass(AdaEGL20 gl2, ScratchBuffer matrices, String[] logicTags, boolean hasAlphaPass) {
    	ShaderBatchRenderer shader = ShaderRegistry.getCurrentShader(); 
    	if (ShaderBatchRenderer.getStateFlag()) {
    		return;
    	}
        boolean savedAdd = gl2.isAddBlend();
        // Multiplicative blending (DST_COLOR, SRC_COLOR) with depth writes off, and add-blend
        // cleared for the duration of the pass.
        if (hasAlphaPass) {
    		gl2.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_SRC_COLOR);
        	gl2.setAddBlend(false);
    		gl2.glEnable(GLES20.GL_BLEND);
    		gl2.glDepthMask(false);
        }

    	boolean hasAlphaTexture = buildBatches(gl2, matrices, logicTags);

    	// Meshes with matrices use the solid list; the rest use the lightmapped list.
    	if (matrices != null) {
        	shader.drawSolidList(gl2, batchList, hasBlend, hasDepthWrite, hasCull, hasAlphaTexture);
    	} else {
        	shader.drawLightmappedList(gl2, batchList, hasBlend, hasDepthWrite, hasCull, hasAlphaTexture);
        }   
        
        // Restores the blend function that matches the saved add-blend mode, then leaves blending
        // disabled and depth writes on.
        if (hasAlphaPass) {
	        if (!savedAdd) {
	    		gl2.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	        } else {
	    		gl2.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
	        }
        	gl2.setAddBlend(savedAdd);
    		gl2.glDisable(GLES20.GL_BLEND);
    		gl2.glDepthMask(true);
        }
    }   
    
    /**
     * An empty list is skipped; otherwise it passes the list from offset 0 with the value 7.
     */
    public void collectIndices(IntStack target) {
    	if (shortIndices.length < 1) {
    		return;
    	}
        Animation2.renderKey(target, shortIndices, 0, 7);
    }
    
    /*
     * (non-Javadoc)
     * @see engine.detail.RenderSurfaceState#isEvictable()
     */
    @Override
    public boolean isEvictable() {
    	// True once at least one frame has passed since load last stamped this mesh.
    	return lastUsedFrame < GameEngine.getFrameCount();
    }
    
    public boolean isVisible(AdaEGL20 gl2, ScratchBuffer matrices) {
		Matrix mat = gl2.getViewModelMatrix();
		// The scale is the length of the m01, m11, m21 column, e.g. (0, 2, 0) doubles the radius,
		// which assumes uniform scaling.
		float scale = (float) Math.sqrt(mat.m01 * mat.m01 + mat.m11 * mat.m11 + mat.m21 * mat.m21);
		mat.transform(tmpCenter.set(center));
		float totalRadius = radius * scale;
        return RenderEngine.checkFrustum(tmpCenter, totalRadius);
    }

    /*
     * (non-Javadoc)
     * @see engine.detail.RenderSurfaceState#getCount()
     */
    @Override
    public int getCount() {
        return vertexBytes;
    }
    
    /*
     * (non-Javadoc)
     * @see engine.detail.RenderSurfaceState#release()
     */
    @Override
    public void release() {
    	// Only uploaded meshes queue ids, and deletion waits for deleteBuffers. memorySize is
    	// zeroed after freeing, so a repeat call frees nothing.
    	if (vertexVbo != 0) {
    		bufferIdList.push(new int[]{vertexVbo, normalVbo, uvVbo, boneVbo, indexVbo});
    	}
    	skeleton = null;
    	indices = null;
        faceVertexIndices = null;
        MemoryManager.free(memorySize);
        memorySize = 0;
        vertexBytes = 0;
    }
    
	public NavMesh getSkeleton() {
		return skeleton;
	}

    public boolean hasBlendFlag() {
        return hasBlend;
    }
    
    /*
     * Compares against a resource name.
     */
    @Override
    public boolean equals(Object p) {
        // p is a resource name; anything else, or another name, does not match.
        return resourceName.equals(p);
    }   
}
