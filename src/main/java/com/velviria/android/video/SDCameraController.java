/*
 * Drives a single android.hardware.Camera for SDCamera. StartCamera opens the camera for the
 * requested facing, lets the listener adjust the parameters, validates and applies them, attaches
 * the listener's SurfaceTexture and an optional preview buffer, then starts the preview. _camera
 * and _configuration are set together only after the preview has started, and ReleaseCamera clears
 * them together, so IsOpened and CurrentConfiguration report only a fully started camera. Error
 * and preview callbacks are forwarded to the listener only when they come from the current camera.
 */
package com.velviria.android.video;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.velviria.android.base.CameraUtils;
import com.velviria.android.base.StreamUtils;

import java.io.IOException;
import java.util.List;

class SDCameraController implements Camera.ErrorCallback, Camera.PreviewCallback {
	public interface IListener {
		public void onCameraControllerPreConfigureCamera(Camera.Parameters parameters, SDCamera.Configuration configuration);
		public void onCameraControllerCameraError(SDCameraController controller, final int errorcode);
		public SurfaceTexture onCameraControllerRequestSurfaceTexture(SDCameraController controller, SDCamera.Configuration configuration);
		public void onCameraControllerDataCallback(SDCameraController controller, byte[] data, SDCamera.Configuration configuration);
	}
	
	// private members
	private Camera _camera;
	/**
	 * Controller-owned clone, set alongside _camera; onPreviewFrame passes it on for the frame
	 * format and size.
	 */
	private SDCamera.Configuration _configuration;
	private IListener _listener;
	
	// constructor
	public SDCameraController(IListener listener) {
		_listener = listener;
	}
	
	public boolean IsOpened() {
		if (_camera != null)
			return true;
		
		return false;
	}
	
	public SDCamera.Configuration CurrentConfiguration() {
		if (_camera != null) {
			return _configuration;
		}
		
		return null;
	}
	
	// start camera
	public void StartCamera(SDCamera.Configuration configuration, boolean needCallback) throws Exception {
		Log.i(SDCamera.DeviceName, "controller start camera, need cb: " + needCallback);
		
		Camera camera = null;
		// Cloned so that listener changes during pre-configuration do not reach the caller's
		// object.
		configuration = configuration.Clone();
		ReleaseCamera(); // try release camera on duplicated request
		try {
			camera = OpenCamera(configuration.facing);
			ConfigureCamera(camera, configuration);
			SetCameraCallback(camera, needCallback, configuration);
			
			camera.startPreview(); // do start camera
	
			// The fields are set only after the preview starts, so any failure above leaves
			// IsOpened false.
			_configuration = configuration;
			_camera = camera;
			Log.i(SDCamera.DeviceName, "controller started camera");
		} catch(Exception ex) {
			Log.e(SDCamera.DeviceName, "controller starting camera ex: " + ex.getMessage());

			// ReleaseCamera has already cleared _camera, so this local is the only handle to the
			// partly set up camera.
			if (camera != null) {
				camera.release();
			}
			
			_configuration = null;
			
			// Rethrown; SDCamera catches it and then checks IsOpened to decide the result.
			throw ex;
		}
	}
	
	// stop camera
	public void StopCamera() {
		ReleaseCamera();
	}
	
	// override Camera callback
	public void onError(int error, Camera camera) {
		// Errors from any camera other than the current one, such as an already released one, are
		// ignored.
		if (_camera == camera) {
			Log.e(SDCamera.DeviceName, "controller on camera error: " + error);
			_listener.onCameraControllerCameraError(this, error);
		}
	}
	
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (_camera == camera && _configuration != null) {
			_listener.onCameraControllerDataCallback(this, data, _configuration);
			// Only one buffer is queued, so frames that arrive while the listener holds it are
			// dropped by the camera until it is returned here.
			camera.addCallbackBuffer(data); // recycle the buffer
		}
	}
	
	// inner functions
	private void ReleaseCamera() {
		Log.i(SDCamera.DeviceName, "controller release camera");
		
		if (_camera != null) {
			try {
				_camera.stopPreview();
				_camera.release();
			} catch(Exception ex) {
				Log.e(SDCamera.DeviceName, "release camera, ex: " + ex.getMessage());
			}
		}
		// Cleared even when stopPreview or release throws.
		_camera = null;
		_configuration = null;
	}
	
	private void ConfigureCamera(Camera camera, SDCamera.Configuration configuration) throws Exception 
	{
		Camera.Parameters parameters = camera.getParameters();
		// The supported sizes are only logged; the requested size is not checked against them
		// here.
		List<Camera.Size> supportedPreviewSizeList = parameters.getSupportedPreviewSizes();
		for(Camera.Size size : supportedPreviewSizeList) {
			Log.e(SDCamera.DeviceName,"supported preview size: " + size.width + ", " + size.height);
		}
		
		// The listener may change both the configuration and the Camera.Parameters before
		// validation.
		_listener.onCameraControllerPreConfigureCamera(parameters, configuration);
		
		// Validated after the listener's changes, so an edit that breaks the rules aborts the
		// start.
		if (!SDCamera.IsConfigurationValid(configuration))
			throw new IOException("preconfiguration camera invalid");

		parameters.setPreviewSize(configuration.width, configuration.height);
		parameters.setPreviewFrameRate(configuration.fps);
		parameters.setPreviewFormat(configuration.format);
		camera.setParameters(parameters);
		camera.setDisplayOrientation(configuration.orientation); // apply display orientation
		
		Log.i(SDCamera.DeviceName, "configuring camera: " + configuration.Dump());
	}
	
	private void SetCameraCallback(Camera camera, boolean needCallback, SDCamera.Configuration configuration) throws Exception {
		// SDCamera sends texture recreation to its texture thread and returns the SurfaceTexture;
		// null aborts the start.
		SurfaceTexture texture = _listener.onCameraControllerRequestSurfaceTexture(this, configuration);
		if (texture == null)
			throw new IOException("surface texture requested returning null");

		camera.setPreviewTexture(texture);
		camera.setErrorCallback(this);
		if (needCallback) {
			// One buffer, sized from the width, height and format, is queued, and onPreviewFrame
			// recycles it.
			camera.addCallbackBuffer(new byte[StreamUtils.BufferSizeFromImageFormat(configuration.width, configuration.height, configuration.format)]);
			camera.setPreviewCallbackWithBuffer(this);
		}
	}
	
	private Camera OpenCamera(int facing) throws Exception {
		// A negative id means no camera with that facing was found.
		int camid = CameraUtils.FindCameraIdByFacingType(facing);
		if (camid < 0)
			throw new IOException("open camera failed for facing: " + camid);
		else {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(camid, info);
			
			Log.e(SDCamera.DeviceName, "CameraInfo facing: " + facing + ", orientation: " + info.orientation);
		}
		
		return Camera.open(camid);
	}

}
