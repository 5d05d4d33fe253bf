/*
 * A stream device with no state of its own: enabling or disabling only records the flag in the
 * base class, and it always returns 0.
 */
package com.velviria.android.video;

import com.velviria.android.base.StreamDeviceBase;

/**
 * The "sdlayerrenderer" device.
 */
public class SDLayerRenderer extends StreamDeviceBase {
	public static final String DeviceName = "sdlayerrenderer";
	
	public static class CreationParam {
	}
	
	public SDLayerRenderer(IStreamDeviceEventListener evtListener, CreationParam param) {
		super(DeviceName, evtListener);
	}
	
	@Override
	public int EnableDevice(boolean isEnabled, Object param) {
		SetDeviceEnabled(isEnabled);
		return 0;
	}
}
