/*
 * Abstract base with only an empty constructor; it declares no members.
 */
package com.velviria.android.glfilter;

abstract public class GLFilterBase {
	public GLFilterBase() {

	}
}
