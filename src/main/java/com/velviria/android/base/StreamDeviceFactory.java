/*
 * Maps a device type string to a new stream device. "sdcamera", "sdlayerrenderer" and "sdaudio"
 * each cast creationParam to that device's CreationParam and construct the device with the
 * listener; any other string, including null, yields null.
 */
package com.velviria.android.base;

import com.velviria.android.audio.SDAudio;
import com.velviria.android.video.SDCamera;
import com.velviria.android.video.SDLayerRenderer;

public class StreamDeviceFactory {
	public static StreamDeviceBase CreateDevice(String devtype, Object creationParam, StreamDeviceBase.IStreamDeviceEventListener listener){
		if("sdcamera".equals(devtype)){
			SDCamera.CreationParam cp = (SDCamera.CreationParam) creationParam;
			return new SDCamera(listener, cp);
		}
		if("sdlayerrenderer".equals(devtype)){
			SDLayerRenderer.CreationParam cp = (SDLayerRenderer.CreationParam) creationParam;
			return new SDLayerRenderer(listener, cp);
		}
		if("sdaudio".equals(devtype)){
			SDAudio.CreationParam cp = (SDAudio.CreationParam) creationParam;
			return new SDAudio(listener, cp);
		}
		
		return null;
	}
}
