/*
 * Draws batches of meshes, skinned meshes, particles, quads, fans and raw client-side shapes
 * through OpenGL ES 2.0 calls on an AdaEGL20 wrapper, choosing one of several named shader
 * programs for each batch. Subclasses supply getName and register vertex and fragment sources with
 * registerProgram; useProgram compiles a program the first time it is selected, looks up its
 * uniform and attribute locations once per GL program id, and copies them into this object's
 * location fields. Each draw method first selects a program, then binds buffers and textures
 * through helpers that remember the last bound ids and skip redundant GL calls; each program
 * switch clears those caches. Static helpers write shader arguments into numbered AdaEGL20
 * argument slots, and the value setLightParams puts in slot 3 decides whether drawLightmappedList
 * switches to the lightmap program.
 */
package engine.detail;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import common.ChainedHashMap;
import common.ObjectList;

import engine.EngineException;

import ext.Program;

import java.nio.ByteBuffer;

abstract public class ShaderBatchRenderer {
	//************************************** Constructors
	// None
	//************************************** Variables
	private static boolean stateFlag;
	/**
	 * Uniform locations of the current program, overwritten by ProgramLocations.applyTo on every
	 * program switch; glGetUniformLocation yields -1 when the program has no such uniform.
	 */
	protected int skeletonMapLocation;
	protected int skeletonLocation;
	protected int particleLocation;
	protected int cameraEyeLocation;

	/**
	 * Attribute locations of the current program, set the same way on each switch; -1 when the
	 * program declares no such attribute.
	 */
	protected int positionAttrib;
	protected int textureAttrib;
	protected int boneAttrib;
	protected int normalAttrib;
	
	/**
	 * Maps a ProgramKey (GL program id) to its ProgramLocations, so location queries run once per
	 * linked program rather than on every switch.
	 */
	private ChainedHashMap locationsByProgram = new ChainedHashMap();
	/**
	 * Reusable lookup key: withProgramId changes it in place for each get, so this object must
	 * never be stored in the map.
	 */
	private ProgramKey programKey = new ProgramKey(0);
	/**
	 * Registered Program objects keyed by logical names such as "mesh1" or "shape".
	 */
	private ChainedHashMap programsByName = new ChainedHashMap();
	/**
	 * Name last selected through useProgram, used to skip selecting the same program again;
	 * resetProgramName sets it back to empty.
	 */
	private String currentProgramName = "";
	/**
	 * Last-bound ids for texture unit 0 and for each vertex buffer; -1 matches no cached value, so
	 * the next bind helper issues its GL calls.
	 */
	protected int boundTexture0 = -1;
	protected int normalBuffer = -1;
	protected int boneBuffer = -1;
	protected int positionBuffer = -1;
	protected int textureBuffer = -1;
	protected int indexBuffer = -1;	
	//************************************* Operations
	public static void setVec2Arg(AdaEGL20 egl, float x, float y) {		
		// Compares the two components of argument slot 1 with the new values and calls setArg only
		// when at least one differs.
		float[] arr = egl.getArg(1);
		if (arr[0] != x || arr[1] != y) {
			arr[0] = x;
			arr[1] = y;
			egl.setArg(1, arr);
		}
	}
	
	/**
	 * Unlike setVec2Arg, this always calls setArg for slot 0, even when the values are unchanged.
	 */
	public static void setVec3Arg(AdaEGL20 egl, float x, float y, float z) {		
		float[] arr = egl.getArg(0);
		arr[0] = x;
		arr[1] = y;
		arr[2] = z;		
		egl.setArg(0, arr);
	}
	
	public static void setVec4Arg(AdaEGL20 egl, float x, float y, float z, float w) {	
		float[] arr = egl.getArg(2);
		arr[0] = y;
		arr[1] = z;
		arr[2] = w;
		arr[3] = x;
		egl.setArg(2, arr);		
	}

	/**
	 * Slot 3 gets flatLightHalf and flatLightHalf minus shadeDistance; for example, 0.5 and 0.3
	 * give [0.5, 0.2]. Slot 4 gets the light color as RGBA with alpha fixed at 1.
	 * drawLightmappedList reads component 1 of slot 3.
	 */
	public static void setLightParams(AdaEGL20 egl, float shadeDistance, float flatLightHalf, float lightColorR, float lightColorG, float lightColorB) {
		float[] args = egl.getArg(3);
		args[0] = flatLightHalf;
		args[1] = flatLightHalf -  shadeDistance;
		egl.setArg(3, args);
		
		args = egl.getArg(4);
		args[0] = lightColorR;
		args[1] = lightColorG;
		args[2] = lightColorB;
		args[3] = 1.0f;
		egl.setArg(4, args);		
	}
	
	/**
	 * Static, so one flag is shared by every renderer instance; here it is only stored and read
	 * back.
	 */
	public static void setStateFlag(boolean flag) {
		stateFlag = flag;
	}
	
	/**
	 * Returns the array getArg gives for slot 1, the slot that setVec2Arg writes.
	 */
	public static float[] getVec2Arg(AdaEGL20 egl) {
		return egl.getArg(1);		
	}
	
	public static boolean getStateFlag() {
		return stateFlag;
	}

	/**
	 * Used as the owner name for each Program built in registerProgram and in the invalid-name
	 * error message.
	 */
	abstract public String getName();

	/**
	 * Skips both GL calls when this buffer is already the position source. glVertexAttribPointer
	 * reads the buffer bound to GL_ARRAY_BUFFER at call time, so the bind must come first.
	 * numComponents is 3 for meshes and particles and 2 for quads and fans.
	 */
	protected void bindPositionBuffer(final AdaEGL20 egl, final int positionBuffer, final int numComponents) {
		if (this.positionBuffer != positionBuffer) {
			egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBuffer);
			egl.glVertexAttribPointer(positionAttrib, numComponents, GLES20.GL_FLOAT, false, 0, 0);
			this.positionBuffer = positionBuffer;
		}				
	}

	/**
	 * Maps a program number to a registered name, and hasAlphaTexture picks the "2" variant.
	 * Numbers 6 and 7 ignore hasAlphaTexture. Any other number, including 0, throws.
	 */
	protected void selectProgram(final AdaEGL20 egl, final int newProgram, boolean hasAlphaTexture) {	
		String programName;
		switch (newProgram) {	
	    case 1: programName = hasAlphaTexture ? "skeleton2" : "skeleton1"; break;
	    case 2: programName = hasAlphaTexture ? "mesh2" : "mesh1"; break;
	    case 3: programName = hasAlphaTexture ? "quadrangle2" : "quadrangle1"; break;
	    case 4: programName = hasAlphaTexture ? "particle02" : "particle01"; break;
	    case 5: programName = hasAlphaTexture ? "particle12" : "particle11"; break;
	    case 6: programName = "quadrangle1"; break;
	    case 7: programName = "shape"; break;
	    default: throw new RuntimeException();
		}
		// useProgram returns early when the resolved name matches the current one by hash code, so
		// selecting the same program again for every batch costs no GL calls.
		useProgram(egl, programName);
	}
	
	public void drawParticleList(final AdaEGL20 egl, final ObjectList drawCommands, final int program, final boolean hasAlphaTexture) {
		// A program value of 0 maps to selector 4 (particle01 or particle02); any other value maps
		// to selector 5 (particle11 or particle12).
		selectProgram(egl, program == 0 ? 4 : 5, hasAlphaTexture);
		for (int i=0; i<drawCommands.size(); ++i) {
			DrawCommand drawCommand = (DrawCommand) drawCommands.get(i);
			drawParticles(egl, drawCommand);
		}
	}
	
	protected void drawParticles(final AdaEGL20 egl, final DrawCommand drawCommand) {
		// Each particle takes two vec4 uniforms and six vertices, that is, two triangles; for
		// example, count 10 uploads 20 vec4s and draws 60 vertices.
		egl.glUniform4fv(particleLocation, 2 * drawCommand.count, drawCommand.vertices, 0);
		bindPositionBuffer(egl, drawCommand.positionBuffer, 3);
		bindTextureCoordBuffer(egl, drawCommand.textureCoordBuffer);
		bindTexture(egl, drawCommand.textureId, drawCommand.alphaTextureId);
		egl.checkStateApply();
	    egl.glDrawArrays(GLES20.GL_TRIANGLES, 0, drawCommand.count*6);
	}
	
	public void drawSolidList(final AdaEGL20 egl, final ObjectList drawCommands, boolean opaqueFlag, boolean alphaTestFlag, boolean lightmapFlag, boolean hasAlphaTexture) {
		selectProgram(egl, 1, hasAlphaTexture); // skeletal mesh, alpha texture
		// Back-face culling is turned on only for alpha-tested batches and turned off again at the
		// end of the method.
		if (alphaTestFlag) {
			egl.glEnable(GLES20.GL_CULL_FACE);
			egl.glCullFace(GLES20.GL_BACK);
		}
		
		// Prepass
		if (!opaqueFlag && !alphaTestFlag && egl.getColor()[3] < 1.0f) {
			// This prepass runs only when the batch is neither opaque nor alpha-tested and the
			// current color alpha is below 1. It draws every command once with only the alpha
			// channel writable, restores the mask, and the loop below then draws them all again
			// with every channel.
			egl.glColorMask(false, false, false, true);			
			for (int i=0; i < drawCommands.size(); ++i) {
				drawSkinnedMesh(egl, (DrawCommand) drawCommands.get(i));

			}
			egl.glColorMask(true, true, true, true);
		}
		
		// Second pass
		for (int i=0; i < drawCommands.size(); ++i) {
			// The main pass always runs; with an empty list nothing is drawn, but the program
			// switch and the culling toggle still happen.
			drawSkinnedMesh(egl, (DrawCommand) drawCommands.get(i));
		}
		
		if (alphaTestFlag) {
			egl.glDisable(GLES20.GL_CULL_FACE);
		}
	}
	
	public void drawQuadrangle(final AdaEGL20 egl, final DrawCommand drawCommand) {
		// Program 6 always resolves to "quadrangle1", so the alpha texture flag has no effect here.
		selectProgram(egl, 6, true);

		bindPositionBuffer(egl, drawCommand.positionBuffer, 2);
		bindTextureCoordBuffer(egl, drawCommand.textureCoordBuffer);
		// This draw uses glDrawArrays, so the element binding is cleared and the cache set to -1,
		// which makes the next bindIndexBuffer rebind.
		egl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		indexBuffer = -1;
		// Passing 0 as the alpha texture binds only unit 0, and lets the diffuse cache skip the
		// bind when the texture is unchanged.
		bindTexture(egl, drawCommand.textureId, 0);
		
		egl.checkStateApply();
	    // Here elementCount is a vertex count, three per triangle.
	    egl.glDrawArrays(GLES20.GL_TRIANGLES, 0, drawCommand.elementCount);
	}
	
	/**
	 * Selector 3 resolves to quadrangle1 or quadrangle2 depending on hasAlphaTexture.
	 */
	public void drawFanMesh(final AdaEGL20 egl, final DrawCommand drawCommand, boolean hasAlphaTexture) {
		selectProgram(egl, 3, hasAlphaTexture); // fan mesh, alpha texture
		drawFan(egl, drawCommand);
	}
	
	public void useProgram(final AdaEGL20 egl, final String name) {
		if (currentProgramName != null && currentProgramName.hashCode() == name.hashCode()) return;
		currentProgramName = name;
		
		Program program = (Program) programsByName.get(name);
		if (program == null) {
			throw new EngineException(2, "Invalid program name " +  getName() + ":" + name);
		} else {
			// A program id of 0 means the program has not been created yet, so createProgram runs
			// on its first selection.
			if (program.program == 0) {
				egl.createProgram(program);
			}			
			egl.setProgram(program.program);
			// The lookup reuses the shared programKey, so no key object is allocated on each
			// switch.
			ProgramLocations programLocations = (ProgramLocations)locationsByProgram.get(programKey.withProgramId(program.program));
			if (programLocations == null) {
				// Separated from locationsByProgram.put because programKey is reusable!
				ProgramKey programKey2 = new ProgramKey(program.program);			
				programLocations = new ProgramLocations(egl, program.program);
				locationsByProgram.put(programKey2, programLocations);
			} 
			// Copies the cached locations into the fields that every draw and bind helper reads.
			programLocations.applyTo(this);	
			// Invalidate cached bindings for the new program
			boundTexture0 = -1;
			this.normalBuffer = -1;
			this.boneBuffer = -1;
			this.positionBuffer = -1;
			this.textureBuffer = -1;
			this.indexBuffer = -1;
		}		
	}

	/**
	 * Draws client-side vertex data with the "shape" program. Unbinding GL_ARRAY_BUFFER makes
	 * glVertexAttribPointer read v as a pointer to two floats per vertex. Setting positionBuffer
	 * to -1 makes the next bindPositionBuffer restore a buffer-backed pointer. mode, offset and
	 * count pass straight to glDrawArrays.
	 */
	public void drawBuffer(final AdaEGL20 egl, final ByteBuffer v, final int mode, final int offset, final int count) {
		this.selectProgram(egl, 7, true); // shape
		egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		egl.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, v);
		this.positionBuffer = -1;
		egl.checkStateApply();
		egl.glDrawArrays(mode, offset, count);				
	}

	/**
	 * Only stores the sources; compilation waits until useProgram first selects this name.
	 */
	public void registerProgram(String programName, String vs, String fs) {
		Program program = new Program(getName(), programName, vs, fs);
		programsByName.put(programName, program);		
	}

	/**
	 * Only programs with a nonzero id, meaning ones that useProgram has created, go to
	 * deleteProgram; the registrations stay in the map.
	 */
	public void deletePrograms(AdaEGL20 egl) {
		for (ChainedHashMap.HashIterator it = programsByName.valueIterator(); it.hasNext();) {
			Program p = (Program)it.next();
			if (p.program != 0) {
				egl.deleteProgram(p);
			}
		}
	}

	/**
	 * Same caching as bindPositionBuffer, with three floats per normal.
	 */
	protected void bindNormalBuffer(AdaEGL20 egl, final int buffer) {
		if (normalBuffer != buffer) {
			egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
			egl.glVertexAttribPointer(normalAttrib, 3, GLES20.GL_FLOAT, false, 0, 0);
			normalBuffer = buffer;
		}		
	}

	protected void bindTexture(final AdaEGL20 egl, final int diffuseTexture, final int alphaTexture) {
		// Only the diffuse texture is cached, so a draw with an alpha texture always binds both.
		if (boundTexture0 != diffuseTexture || alphaTexture != 0) {
			egl.glActiveTexture(GLES20.GL_TEXTURE0);
			egl.bindTexture(GLES20.GL_TEXTURE_2D, diffuseTexture);
			if (alphaTexture != 0) {
				egl.glActiveTexture(GLES20.GL_TEXTURE1);
				egl.bindTexture(GLES20.GL_TEXTURE_2D, alphaTexture);
			}
			boundTexture0 = diffuseTexture;			
		}
	}

	/**
	 * Uses selector 2 (mesh1 or mesh2) unless the lightmap conditions below switch to the
	 * "lightmap" program.
	 */
	public void drawLightmappedList(final AdaEGL20 egl, final ObjectList drawCommands, boolean opaqueFlag, boolean alphaTestFlag, boolean lightmapFlag, boolean hasAlphaTexture) {
		selectProgram(egl, 2, hasAlphaTexture); // mesh, alpha texture

		// Lightmapping requires all three flags to be true.
		boolean lightmap = opaqueFlag && alphaTestFlag && lightmapFlag;
		if (lightmap) {
			egl.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
			// Negative factor and units move filled polygons toward the viewer in depth, following
			// the standard GL polygon offset rules.
			egl.glPolygonOffset(-0.25f, -5.0f);
			float[] args = egl.getArg(3);
			// 1.1920929e-07f is the float machine epsilon. Component 1 of slot 3 is flatLightHalf
			// minus shadeDistance, so the lightmap program runs only when the gap is at least that
			// much: 0.5 and 0.3 give 0.2 and switch, while equal values give 0 and stay on the
			// mesh program.
			if (args[1] >= 1.1920929e-07f) { 
				useProgram(egl, "lightmap");
			}
		}
		if (alphaTestFlag) {
			egl.glEnable(GLES20.GL_CULL_FACE);
			egl.glCullFace(GLES20.GL_BACK);
		}
		// Same alpha-only prepass as in drawSolidList, under the same three conditions.
		if (!opaqueFlag && !alphaTestFlag && egl.getColor()[3] < 1.0f) {
			egl.glColorMask(false, false, false, true);
			for(int i=0; i < drawCommands.size(); ++i) {		
				drawIndexedMesh(egl, (DrawCommand) drawCommands.get(i));
			}
			egl.glColorMask(true, true, true, true);
		}
		for(int i=0; i < drawCommands.size(); ++i) {		
			drawIndexedMesh(egl, (DrawCommand) drawCommands.get(i));			
		}		
		// Culling and polygon offset are disabled under the same conditions that enabled them, so
		// later batches start from the prior state.
		if (alphaTestFlag) egl.glDisable(GLES20.GL_CULL_FACE);
		if (lightmap) egl.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
	}

	/**
	 * Bone matrices and the bone slot map are uploaded on every draw without caching, because they
	 * come from each command; the bone attribute reads four floats per vertex.
	 */
	protected void drawSkinnedMesh(final AdaEGL20 egl, final DrawCommand drawCommand) {
		egl.glUniformMatrix4fv(skeletonLocation, drawCommand.boneMatrixCount, false, drawCommand.boneMatrices, 0);
		egl.glUniform1iv(skeletonMapLocation, drawCommand.boneSlotCount, drawCommand.boneSlots, 0);
		bindPositionBuffer(egl, drawCommand.positionBuffer, 3);
		bindTextureCoordBuffer(egl, drawCommand.textureCoordBuffer);
		if (boneBuffer != drawCommand.boneBuffer) {
			egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, drawCommand.boneBuffer);
			egl.glVertexAttribPointer(boneAttrib, 4, GLES20.GL_FLOAT, false, 0, 0);
			boneBuffer = drawCommand.boneBuffer;
		}
		bindIndexBuffer(egl, drawCommand.indexBuffer);
		bindTexture(egl, drawCommand.textureId, drawCommand.alphaTextureId);
		egl.checkStateApply();
	    // Indices are unsigned shorts, and indexOffset is a byte offset into the bound element
	    // buffer.
	    egl.glDrawElements(GLES20.GL_TRIANGLES, drawCommand.elementCount, GLES20.GL_UNSIGNED_SHORT, drawCommand.indexOffset);
	}

	/**
	 * Empties the remembered name, so the next useProgram call with the previous name does not
	 * take the early return.
	 */
	public void resetProgramName() {
		currentProgramName = "";		
	}

	/**
	 * Texture coordinates are read as two floats per vertex.
	 */
	protected void bindTextureCoordBuffer(final AdaEGL20 egl, final int textureBuffer) {
		if (this.textureBuffer != textureBuffer) {
			egl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureBuffer);
			egl.glVertexAttribPointer(textureAttrib, 2, GLES20.GL_FLOAT, false, 0, 0);
			this.textureBuffer = textureBuffer;
		}		
	}

	/**
	 * Same steps as drawSkinnedMesh, without the bone uniforms or the bone attribute.
	 */
	protected void drawIndexedMesh(final AdaEGL20 egl, final DrawCommand drawCommand) {
		bindPositionBuffer(egl, drawCommand.positionBuffer, 3);
		bindTextureCoordBuffer(egl, drawCommand.textureCoordBuffer);
		bindIndexBuffer(egl, drawCommand.indexBuffer);
		bindTexture(egl, drawCommand.textureId, drawCommand.alphaTextureId);
		egl.checkStateApply();
	    egl.glDrawElements(GLES20.GL_TRIANGLES, drawCommand.elementCount, GLES20.GL_UNSIGNED_SHORT, drawCommand.indexOffset);
	}

	/**
	 * Only the GL_ELEMENT_ARRAY_BUFFER binding is cached here, because no attribute pointer
	 * depends on it.
	 */
	protected void bindIndexBuffer(AdaEGL20 egl, final int indexBuffer) {
		if (this.indexBuffer != indexBuffer) {
			egl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			this.indexBuffer = indexBuffer;
		}
	}

	protected void drawFan(final AdaEGL20 egl, final DrawCommand drawCommand) {
		bindPositionBuffer(egl, drawCommand.positionBuffer, 2);
		bindTextureCoordBuffer(egl, drawCommand.textureCoordBuffer);
		bindIndexBuffer(egl, drawCommand.indexBuffer);
		bindTexture(egl, drawCommand.textureId, drawCommand.alphaTextureId);
		egl.checkStateApply();
		// Always draws four indices as a triangle fan, one quad made of two triangles, starting at
		// indexOffset.
		egl.glDrawElements(GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, drawCommand.indexOffset);
	}

	///////////////////////////////////////////////////////////////////////////////////////////	
	private static class ProgramKey {
		
		/**
		 * Program id used as the hash key; hashCode returns it directly and equals compares it.
		 */
		public int programId;
		
		//************************************** Constants
		// None		
		//************************************** Constructors
		public ProgramKey(int programId) {
			this.programId = programId;			
		}
		//************************************** Methods
		public ProgramKey withProgramId(int programId) {
			// Changes this key in place and returns it, so a lookup needs no allocation; it must
			// not be called on a key that is already stored in the map.
			this.programId = programId;
			return this;
		}
		//************************************** Operations
		@Override
		public boolean equals(Object obj) {
			ProgramKey other =  (ProgramKey) obj;
			return other.programId == this.programId;
		}

		@Override
		public int hashCode() {
			return programId;
		}
		//************************************* Inner Types
		// None
	}
	//////////////////////////////////////////////////////////////////////////////////
	private class ProgramLocations {
		
		//************************************** Constants
		// None		
		//************************************** Constructors
		public ProgramLocations(AdaEGL20 egl, int programId) {
			// Queries each location by its fixed shader name; -1 means the program lacks it.
			this.skeletonMapLocation = egl.glGetUniformLocation(programId, "uni_SkeletonMap");
			this.skeletonUniformLocation = egl.glGetUniformLocation(programId, "uni_Skeleton");
			this.particleUniformLocation = egl.glGetUniformLocation(programId, "uni_Particle");
			this.cameraEyeUniformLocation = egl.glGetUniformLocation(programId, "uni_CameraEye");

			this.positionLocation = egl.glGetAttribLocation(programId, "att_Position");
			// Each attribute array is enabled only when the program declares that attribute.
			if (this.positionLocation != -1) egl.glEnableVertexAttribArray(this.positionLocation);

			this.normalLocation = egl.glGetAttribLocation(programId, "att_Normal");
			if (this.normalLocation != -1) egl.glEnableVertexAttribArray(this.normalLocation);

			this.textureLocation = egl.glGetAttribLocation(programId, "att_Texture");
			if (this.textureLocation != -1) egl.glEnableVertexAttribArray(this.textureLocation);

			this.boneLocation = egl.glGetAttribLocation(programId, "att_Bone");
			if (this.boneLocation != -1) egl.glEnableVertexAttribArray(this.boneLocation);
		}
		//************************************** Methods
		public void applyTo(ShaderBatchRenderer shaderBatchRenderer) {
			// The uniform fields are renamed on copy, so skeletonUniformLocation lands in
			// skeletonLocation and particleUniformLocation in particleLocation.
			shaderBatchRenderer.skeletonMapLocation = skeletonMapLocation;
			shaderBatchRenderer.skeletonLocation = skeletonUniformLocation;
			shaderBatchRenderer.particleLocation = particleUniformLocation;
			shaderBatchRenderer.cameraEyeLocation = cameraEyeUniformLocation;
			shaderBatchRenderer.positionAttrib = positionLocation;
			shaderBatchRenderer.normalAttrib = normalLocation;
			shaderBatchRenderer.textureAttrib = textureLocation;
			shaderBatchRenderer.boneAttrib = boneLocation;	
		}
		//************************************** Operations
		// None		
		//************************************* Inner Types
		// None
		
		public  int skeletonMapLocation;
		public  int skeletonUniformLocation;
		public  int particleUniformLocation;
		public  int cameraEyeUniformLocation;

		public  int positionLocation;
		public  int normalLocation;
		public  int textureLocation;
		public  int boneLocation;
	}

}
