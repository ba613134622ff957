/*
 * Keeps named ShaderBatchRenderers, each registered once, and tracks which one is current.
 * releaseAll deletes every program and empties the registry, so shaders must be registered again
 * afterwards; the active index is a plain stored value reset to -1 there.
 */
package engine;

import adapter.AdaEGL20;

import common.ChainedHashMap;

import engine.detail.ShaderBatchRenderer;

public class ShaderRegistry {
	private static ChainedHashMap shaders = new ChainedHashMap();
	private static String currentName;
	private static ShaderBatchRenderer currentShader;
	private static int activeIndex = -1;

	public static int getActiveIndex() {
		return activeIndex;
	}

	public static void setActiveIndex(int index) {
		activeIndex = index;
	}

	public static void releaseAll(AdaEGL20 gl) {
		for (ChainedHashMap.HashIterator it = shaders.valueIterator(); it.hasNext(); ) {
			ShaderBatchRenderer shader = (ShaderBatchRenderer) it.next();
			shader.deletePrograms(gl);
		}

		activeIndex = -1;
		currentName = null;
		currentShader = null;
		shaders.clear();
	}

	public static void useShader(String name) {
		// The current shader's own name counts as already active.
		if (currentName != null && currentName.equals(name)) {
			return;
		}

		ShaderBatchRenderer shader = (ShaderBatchRenderer) shaders.get(name);
		// An unknown name throws before any state changes.
		if (shader == null) {
			throw new RuntimeException("Invalid shader " + name);
		}

		// The outgoing shader's program name is reset before the switch.
		if (currentShader != null) {
			currentShader.resetProgramName();
		}

		currentShader = shader;
		currentName = name;
	}

	public static void registerShader(String name, ShaderBatchRenderer shader) {
		if (shaders.containsKey(name)) {
			throw new RuntimeException("Already register shader " + name);
		}

		shaders.put(name, shader);
	}

	public static ShaderBatchRenderer getCurrentShader() {
		return currentShader;
	}
}
