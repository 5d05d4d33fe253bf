/*
 * GetSingleton and Create both return null, and no factory state is kept.
 */
package com.velviria.android.glfilter;

abstract public class GLFilterFactory {

	public static GLFilterFactory GetSingleton() {
		return null;
	}

	public IGLFilter Create(String filtername) {
		return null;
	}
}
