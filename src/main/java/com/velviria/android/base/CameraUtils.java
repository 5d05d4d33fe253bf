/*
 * Helpers around the legacy android.hardware.Camera API: finding a camera by facing, turning
 * display rotation into a preview orientation, and choosing a preview size and pixel format for an
 * SDCamera configuration. DefaultCameraPreconfiguration drives the choice by calling
 * SelectBestPreviewSize up to twice and then SelectBestPreviewFormat, and writes the results back
 * into the configuration. A static initializer sets isCameraSupportTextureOutput once, when the
 * class loads.
 */
package com.velviria.android.base;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.velviria.android.base.StreamUtils.PictureRatio;
import com.velviria.android.video.SDCamera;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {
	private static final String LogTag = "CameraUtils";

	public static boolean isCameraSupportTextureOutput;
	/**
	 * Returns the index of the first camera whose facing matches, or -1 when none does, including
	 * when the device reports zero cameras.
	 */
	public static int FindCameraIdByFacingType(int facing){
		int retId = -1;
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		int num = Camera.getNumberOfCameras();
		for(int i=0; i<num; ++i){
			Camera.getCameraInfo(i, camInfo);
			if(camInfo.facing == facing){
				retId = i;
				break;
			}
		}
		return retId;
	}
	
	/**
	 * get camera orientation 
	 * */
	public static int CalculateCameraOrientation(Display display, int facingType){
		// Stays -1 when no camera has the requested facing or when reading the camera info throws.
		int result = -1;
		int cameraId = FindCameraIdByFacingType(facingType);
		if(cameraId < 0) return result;
		try{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			
			
			int rotation = display.getRotation(); 
			int degrees = 0; 
			switch(rotation){ 
				case Surface.ROTATION_0: 
					degrees = 0; 
					break; 
				case Surface.ROTATION_90: 
					degrees = 90; 
					break; 
				case Surface.ROTATION_180: 
					degrees = 180; 
					break; 
				case Surface.ROTATION_270:
					degrees = 270; 
					break; 
			} 
			 
			// Front cameras are mirrored, so the sum is inverted: with a sensor orientation of 270
			// and the display at 0, (270+0)%360 = 270 and (360-270)%360 = 90.
			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360;
			}else{
				// Back camera example: an orientation of 90 with the display at 270 gives
				// (90-270+360)%360 = 180; adding 360 keeps the value non-negative before the
				// modulo.
				result = (info.orientation - degrees + 360) % 360;
			}
		}
		catch(Exception ex){
			Log.i("camera", "calculate camera orientation error: " + ex.getMessage());
		}
		
		return result;
	}
	
	
	//texture output is regarded as supported when SurfaceTexture has a multi-parameter setOnFrameAvailableListener
	static{
		if(StreamUtils.GetPlatformAPILevel() >= 14){
			try{
				Method[] methods = SurfaceTexture.class.getDeclaredMethods();
				for(Method m:methods){
					if(!m.getName().equals("setOnFrameAvailableListener")) continue;
					Class<?>[] types = m.getParameterTypes();
					if(types.length > 1){
						Log.e(LogTag, "isCameraSupportTextureOutput returning true");
						isCameraSupportTextureOutput = true;
					}
				}
			}
			catch(Exception ex){
				Log.e(LogTag, "isCameraSupportTextureOutput ex: " + ex.getMessage());
			}
		}
		Log.e(LogTag, "isCameraSupportTextureOutput returning false");
	}
	
	/**
	 * Orders sizes by pixel area; SelectBestPreviewSize reverses this so the list runs largest
	 * first.
	 */
	private static class CameraSizeComparator implements Comparator<Camera.Size> {

	    @Override
	    public int compare(Camera.Size lhs, Camera.Size rhs) {
	        // We cast here to ensure the multiplications won't overflow
	        return Long.signum((long) lhs.width * lhs.height -
	                (long) rhs.width * rhs.height);
	    }

	}
	public static void DefaultCameraPreconfiguration(Parameters parameters, SDCamera.Configuration conf){
		PictureRatio expectRatio = StreamUtils.CalculatePictureRatio(conf.width, conf.height);
		Camera.Size previewSize = SelectBestPreviewSize(parameters, conf.width, conf.height, expectRatio);
		// When no size has the requested aspect, retries once with the other common ratio of the
		// same orientation: 16:9 and 4:3 swap, as do 9:16 and 3:4. Any other ratio retries
		// unchanged, and ratioNone gets no retry.
		if(previewSize == null && expectRatio != PictureRatio.ratioNone){
			if(expectRatio == PictureRatio.ratio9to16){
				expectRatio = PictureRatio.ratio3to4;
			}
			else if(expectRatio == PictureRatio.ratio16to9){
				expectRatio = PictureRatio.ratio4to3;
			}
			else if(expectRatio == PictureRatio.ratio4to3){
				expectRatio = PictureRatio.ratio16to9;
			}
			else if(expectRatio == PictureRatio.ratio3to4){
				expectRatio = PictureRatio.ratio9to16;
			}
			previewSize = SelectBestPreviewSize(parameters, conf.width, conf.height, expectRatio);
		}
		
		if(previewSize == null){
			// Zero width and height signal that no acceptable preview size was found.
			conf.width = conf.height = 0;
		}
		else{
			conf.width = previewSize.width;
			conf.height = previewSize.height;
		}
		
		// Format selection runs even when size selection failed.
		conf.format = SelectBestPreviewFormat(parameters, conf.format);
	}
	
	/**
	 * Keeps the requested format when the camera lists it, otherwise falls back to NV21.
	 */
	private static int SelectBestPreviewFormat(Parameters parameters, int wf){
		List<Integer> formats = parameters.getSupportedPreviewFormats();
		for(Integer fmt:formats){
			if(fmt == wf) return wf;
		}
		return ImageFormat.NV21;
	}
	
	/**
	 * Among sizes whose ratio equals expectRatio exactly, picks the one whose area is closest to
	 * wantW*wantH. It returns null when nothing matches, because wantDiff then stays at MAX_VALUE,
	 * or when the best difference exceeds half the wanted area: for 1280x720 (921600 pixels), a
	 * best of 640x360 differs by 691200, which is more than 460800.
	 */
	private static Size SelectBestPreviewSize(Parameters parameters, int wantW, int wantH, PictureRatio expectRatio){
		double wantDiff = Double.MAX_VALUE;
		double pixelsWanted = (double)wantW * (double)wantH;
		Size bestSize = null;
		
		List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
		// Largest first: only a strictly smaller difference replaces bestSize, so on a tie the
		// larger size is kept.
		Collections.sort(supportedSizes, Collections.reverseOrder(new CameraSizeComparator()));
		for(Camera.Size sz: supportedSizes){
			Log.i("sdcamera", "supported preview size: " + sz.width + ", " + sz.height);
		}
		for(Camera.Size sz:supportedSizes){
			PictureRatio ratio = StreamUtils.CalculatePictureRatio(sz.width, sz.height);
			if(ratio != expectRatio) continue;
			
			double currDiff = Math.abs((double)sz.width * (double)sz.height - pixelsWanted);
			if(currDiff < wantDiff){
				bestSize = sz;
				wantDiff = currDiff;
			}
			
			// An exact area match cannot be beaten, so the search stops.
			if(wantDiff <= 0) break;
		}
	
		if(wantDiff > pixelsWanted / 2.0) return null;
		
		return bestSize;
	}
}
