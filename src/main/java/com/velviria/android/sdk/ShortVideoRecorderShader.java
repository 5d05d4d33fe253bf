/*
 * Gives the recorder a shader object with entry points for setup, release, per-frame camera
 * texture processing and masks. ProcessCameraTexture returns null for every input and the other
 * three methods have empty bodies, so nothing here assigns the four filter fields.
 */
package com.velviria.android.sdk;

import android.graphics.Point;

import com.velviria.android.base.StreamData;
import com.velviria.android.glfilter.GLFilterUtils;
import com.velviria.android.glfilter.GLGroupFilter;
import com.velviria.android.glfilter.IGLFilter;

class ShortVideoRecorderShader
{
    public void Setup(Point videoSize, GLFilterUtils.BeautyLevel beautyLevel)
    {
        
    }
    
    public void Release()
    {
        
    }
    
    public StreamData ProcessCameraTexture(StreamData data, boolean toEnableBeauty)
    {
        return null;
    }
    
    public void SetupMask(IShortVideoRecorder.MaskAnimation anim)
    {
        
    }
    
    GLGroupFilter _groupFilter;
    IGLFilter _resizeFilter;
    IGLFilter _beautyFilter;
    IGLFilter _maskFilter;
}
