package com.velviria.android.glfilter;

/**
 * filter to mask on camera.
 */
public class GLMaskFilter extends GLFilterBase {
}
