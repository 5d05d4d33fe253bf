/*
 * A class with only an empty constructor and no other members or state.
 */
package com.velviria.android.glfilter;

public class GLTextureCopyFilter {
	public GLTextureCopyFilter() {
	}
}
