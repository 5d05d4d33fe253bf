/*
 * Declares beauty levels with helpers that do no work: capability detection always reports None,
 * and program and render-target creation always return 0.
 */
package com.velviria.android.glfilter;

public class GLFilterUtils {
	public static enum BeautyLevel {
		None,
		LowV2,
		LowV3,
		HighV2,
		HighV3,
	}

	public static BeautyLevel DetectDeautyFilterCapability(int level_of_classdevice) {
		return BeautyLevel.None;
	}

	public static int CreateProgram(String vshader, String pshader) {
		return 0;
	}
	
	/**
	 * @return texture
	 */
	public static int CreateRenderTargetTexture(int width, int height) {
		return 0;
	}
}
