/*
 * Wraps an Android camera as a streaming device that pushes frames out through up to two ports.
 * The texture port exists when CameraUtils reports texture output support, and the buffer port
 * exists when the creation parameter enables it. EnableDevice, ControlDevice and Reset change
 * _targetStatus on the caller's thread, while SDCameraController opens and closes the camera on a
 * dedicated control thread and SDCameraTextureController keeps the preview texture on a separate
 * texture thread. The texture thread must exist before the camera starts, because the controller
 * asks for a SurfaceTexture during startup. Opening is asynchronous: the result returns through
 * StreamDeviceCaller.CallAsyncly into handleCameraOpened, which raises ListenerEvt_Opened or
 * ListenerEvt_Error. Frames reach consumers from the controller's preview callback and from the
 * texture controller's frame callback.
 */
package com.velviria.android.video;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.os.HandlerThread;
import android.util.Log;

import com.velviria.android.base.CameraUtils;
import com.velviria.android.base.RunnableHandler;
import com.velviria.android.base.StreamBase;
import com.velviria.android.base.StreamData;
import com.velviria.android.base.StreamDeviceBase;
import com.velviria.android.base.StreamDeviceCaller;
import com.velviria.android.base.StreamPushProvider;
import com.velviria.android.base.StreamUtils;

import javax.microedition.khronos.egl.EGLContext;

/* streaming-device for android camera:
 *
 * streaming-ports:
 *   # 1: buffer output
 *   # 2: texture output
 *
 * streaming-port availablity:
 *   texture<when the camera supports texture output> | buffer<when enabled in the creation parameter>
 */
public class SDCamera extends StreamDeviceBase implements SDCameraController.IListener, SDCameraTextureController.IListener {
	/**
	 * Serves as the device name passed to the base class and as the log tag here and in
	 * SDCameraController.
	 */
	public static final String DeviceName = "sdcamera";

	// internal streamports signature
	public static final int StreamPortPurpose_Texture = 1;
	public static final int StreamPortPurpose_Buffer = 2;

	// device listener events
	public static final int ListenerEvt_Error = 1;
	public static final int ListenerEvt_Opened = 2;
	public static final int ListenerEvt_TextureThreadStart = 3;
	public static final int ListenerEvt_TextureThreadStop = 4;
	public static final int ListenerEvt_PreConfigureCamera = 5; // carries a PreConfigureCameraParameter

	// control commands
	public static final int CtrlCmd_Reconfiguration = 1; // should holds Configuration
	public static final int CtrlCmd_GetAliveConfiguration = 2; // should return Configuration
	public static final int CtrlCmd_GetOpenGLContext = 3; // should return GLContext
	public static final int CtrlCmd_GetCurrentStatus = 4; // should return status

	// device status definition
	public enum Status {
		Closed,
		Opening,
		Opened
	}

	// device configuration definition
	public static class Configuration {
		public int width;
		public int height;
		public int orientation; // display orientation in degrees
		public int fps;
		public int format;
		public int facing;
		
		/**
		 * Copies all six fields, so later changes to the clone do not reach this instance.
		 */
		public Configuration Clone() {
			Configuration c = new Configuration();
			c.CopyFrom(this);
			return c;
		}
		
		public void CopyFrom(final Configuration src) {
			width = src.width;
			height = src.height;
			orientation = src.orientation;
			fps = src.fps;
			format = src.format;
			facing = src.facing;
		}
		
		/**
		 * Builds a single-line log string of all six fields.
		 */
		public String Dump() {
			StringBuilder sb = new StringBuilder();
			sb.append("facing: ").append(facing);
			sb.append(", fmt: ").append(format);
			sb.append(", width: ").append(width);
			sb.append(", height: ").append(height);
			sb.append(", fps: ").append(fps);
			sb.append(", orientation: ").append(orientation);
			return sb.toString();
		}
	}
	
	// device creation parameter definition
	public static class CreationParam {
		public boolean enableBufferOutput;
		public Configuration configuration;
		
		/**
		 * Makes a deep copy that clones the nested configuration too, so a null configuration
		 * throws here.
		 */
		public CreationParam Clone() {
			CreationParam p = new CreationParam();
			p.enableBufferOutput = enableBufferOutput;
			p.configuration = configuration.Clone();
			return p;
		}
	}
	
	// device listener event parameter
	public static class PreConfigureCameraParameter {
		/**
		 * Holds a clone of the proposed configuration; of its fields, only width, height, format
		 * and fps are copied back after the listener runs.
		 */
		public Configuration configuration;
		public Camera.Parameters cameraParameters; // extra configure from the delegate
	}
	
	// private members
	private Status _targetStatus;
	/**
	 * Private clone of the constructor argument; StartCamera opens the camera with its
	 * configuration, and CtrlCmd_Reconfiguration replaces it.
	 */
	private CreationParam _creationParam;
	/**
	 * Holds the configuration actually in use, cloned from the controller once an open succeeds;
	 * it is null whenever the camera is not opened.
	 */
	private Configuration _aliveConfiguration;

	private HandlerThread _cameraThread;
	/**
	 * Runs the controller's start and stop work on the control thread.
	 */
	private RunnableHandler _cameraThreadHandler;
	private SDCameraController _cameraController;

	private HandlerThread _textureThread;
	private RunnableHandler _textureThreadHandler;
	private SDCameraTextureController _textureController;
	
	// streamports
	private static final int StreamPortCallbackId = 1;
	private static final int StreamPortTextureId = 2;
	/**
	 * Parallel arrays in which _streamPorts[i] wraps _portDescriptions[i]; both stay null when
	 * neither output is available.
	 */
	private StreamPortDescription[] _portDescriptions;
	private CameraStreamPort[] _streamPorts;

	/**
	 * Counts StartCamera calls; each open request captures its own number so that
	 * handleCameraOpened can drop results from older requests.
	 */
	private int _openedCount;
	

	// constructor
	public SDCamera(IStreamDeviceEventListener evtListener, CreationParam param) {
		super(DeviceName, evtListener);
		assert param != null;
		assert param.configuration != null;
		
		// Cloned so that later changes to the caller's object do not affect the device.
		_creationParam = param.Clone();

		// initialize stream ports
		int portNum = 0;
		// Ports are counted first to size the arrays; with texture support and buffer output both
		// on, portNum is 2, the texture port takes index 0 and the buffer port takes index 1.
		boolean textureOutputAvailable = CameraUtils.isCameraSupportTextureOutput;
		if (textureOutputAvailable) portNum++;
		if (_creationParam.enableBufferOutput) portNum++;
		if (portNum > 0) {
			_portDescriptions = new StreamPortDescription[portNum];
			_streamPorts = new CameraStreamPort[portNum];
			
			// Reused as the fill index for the arrays.
			portNum = 0;
			// texture
			if (textureOutputAvailable) {
				_portDescriptions[portNum] = new StreamPortDescription();
				_portDescriptions[portNum].portId = StreamPortTextureId;
				_portDescriptions[portNum].purpose = StreamPortPurpose_Texture;
				_portDescriptions[portNum].interfaceType = StreamBase.InterfaceType.PushProvider;
				_portDescriptions[portNum].dataType = StreamBase.DataType.Texture;
				_portDescriptions[portNum].transferWay = StreamBase.DataTransferWay.Reference;
				_streamPorts[portNum] = new CameraStreamPort(_portDescriptions[portNum]);
				portNum++;
			}
			// buffer
			if (_creationParam.enableBufferOutput) {
				_portDescriptions[portNum] = new StreamPortDescription();
				_portDescriptions[portNum].portId = StreamPortCallbackId;
				_portDescriptions[portNum].purpose = StreamPortPurpose_Buffer;
				_portDescriptions[portNum].interfaceType = StreamBase.InterfaceType.PushProvider;
				_portDescriptions[portNum].dataType = StreamBase.DataType.Buffer;
				_portDescriptions[portNum].transferWay = StreamBase.DataTransferWay.Copy;
				_streamPorts[portNum] = new CameraStreamPort(_portDescriptions[portNum]);
			}
		}
		
		// The device starts closed; nothing is opened until EnableDevice.
		_targetStatus = Status.Closed;
	}

	// parameter of CtrlCmd_GetOpenGLContext
	public static class CameraEGLContextInfo {
		public EGLContext cameraTextureContext;
	}
	
	/**
	 * Out-parameter for CtrlCmd_GetCurrentStatus.
	 */
	public static class CameraStatusParameter {
		public Status status;
	}
	
	/**
	 * Dispatches on cmd and reads or fills the caller's param; returns 0 on success and -1 for a
	 * failed or unknown command. param must be of the type each command expects, or the cast
	 * throws.
	 */
	public int ControlDevice(int cmd, Object param) {
		Log.d(DeviceName, "ControlDevice cmd: " + cmd + ", status: " + _targetStatus);
		
		// retrieve alive configuration
		if (cmd == CtrlCmd_GetAliveConfiguration) {
			// Answers only while the device is opened, because during Opening the alive
			// configuration is still null.
			if (_targetStatus == Status.Opened && _aliveConfiguration != null) {
				((Configuration)param).CopyFrom(_aliveConfiguration);
				return 0;
			}
			
			return -1;
		}
		
		// reconfigure camera
		if (cmd == CtrlCmd_Reconfiguration) {
			// dynamic reconfiguration is not allowed
			if (_targetStatus != Status.Closed) 
				return -1;
			
			// Takes effect at the next EnableDevice(true).
			_creationParam.configuration = ((Configuration)param).Clone();
			
			return 0;
		}
		
		if (cmd == CtrlCmd_GetOpenGLContext) {
			// Creates the texture thread and its EGL setup on first use, so a context can be
			// returned even before the device is enabled.
			StartTextureThread();
			
			((CameraEGLContextInfo)param).cameraTextureContext = _textureController.GetEGLContext();
			return 0;
		}
		
		if (cmd == CtrlCmd_GetCurrentStatus) {
			((CameraStatusParameter)param).status = _targetStatus;
			return 0;
		}
		
		return -1;
	}
	
	// enable/disable camera device
	public int EnableDevice(boolean toEnable, Object param) {
		if (toEnable) {
			if (IsDeviceEnabled()) return 0;
			// Rejects an invalid stored configuration before any thread is started.
			if (!IsConfigurationValid(_creationParam.configuration)) return -1;
			
			Log.i(DeviceName, "Begin EnableDevice true");
			// The texture thread starts first because, while starting, the controller requests a
			// SurfaceTexture from _textureController.
			StartTextureThread();
			StartCameraThread();
			// StartCamera only queues the open and returns 0, so the device is marked enabled
			// before the camera is actually open; a failure arrives later as ListenerEvt_Error.
			int ret = StartCamera();
			if (ret == 0)
				SetDeviceEnabled(true);
			
			return ret;
		}
		else {
			Log.i(DeviceName, "Begin EnableDevice false");
			// The threads keep running here; Reset is what quits them.
			StopCamera();
			SetDeviceEnabled(false);
			
			return 0;
		}
	}
	
	public void Reset() {
		Log.i(DeviceName, "Reset");
		
		// The camera is stopped first, because StopCamera queues work on both thread handlers that
		// the next two calls set to null.
		StopCamera();
		StopCameraThread();
		StopTextureThread();
		SetDeviceEnabled(false);
	}
	
	/**
	 * Checks stop at the first failure, in this order: size legal for the format, fps in 1..60,
	 * orientation 0, 90, 180 or 270, format NV21 or YV12, and facing back or front. For example,
	 * fps 30 with orientation 90 passes those two checks, while fps 0 or orientation 45 fails.
	 */
	public static boolean IsConfigurationValid(final Configuration configuration) {
		boolean rc = true;
		if (!StreamUtils.CheckSizeIsLegalForImageFormat(configuration.width, configuration.height, configuration.format))
			rc = false;
		else if (configuration.fps <= 0 || configuration.fps > 60)
			rc = false;
		else if (!(configuration.orientation == 0 || configuration.orientation == 90 || configuration.orientation == 180 || configuration.orientation == 270))
			rc = false;
		else if (!(configuration.format == ImageFormat.NV21 || configuration.format == ImageFormat.YV12))
			rc = false;
		else if (!(configuration.facing == Camera.CameraInfo.CAMERA_FACING_BACK || configuration.facing == Camera.CameraInfo.CAMERA_FACING_FRONT))
			rc = false;
		
		if (!rc)
			Log.e(DeviceName, "failed to verify configuration: " + configuration.Dump());
		
		return rc;
	}
	
	/**
	 * Returns the internal array itself, or null when there are no ports.
	 */
	public StreamPortDescription[] QueryPortDescription() {
		return _portDescriptions;
	}

	/**
	 * Scans linearly by port id and returns null when none matches.
	 */
	public StreamPortDescription QueryPortDescriptionByPortId(int portid) {
		if (_portDescriptions != null) {
			for (StreamPortDescription desc : _portDescriptions) {
				if (desc.portId == portid)
					return desc;
			}
		}
		
		return null;
	}
	
	public IStreamPort GetStreamPort(int portid) {
		if (_streamPorts != null) {
			for (CameraStreamPort port : _streamPorts) {
				if (port.GetDescription().portId == portid)
					return port;
			}
		}
		
		return null;
	}

	// start camera
	private int StartCamera() {
		assert (_targetStatus == Status.Closed);
		assert (_aliveConfiguration == null);
		
		Log.i(DeviceName, "starting camera");
		
		// Post-increment: the first request captures 0 and leaves _openedCount at 1.
		final int opencnt = _openedCount++;
		_targetStatus = Status.Opening;
		_cameraThreadHandler.PostRunnable(new Runnable() {
			@Override public void run() {
				// Rechecked on the control thread: a StopCamera issued after this was posted sets
				// Closed, and the open is then skipped without any callback.
				if (_targetStatus == Status.Opening && !_cameraController.IsOpened()) {
					try {	
						// The controller receives a clone, which leaves _creationParam unchanged.
						_cameraController.StartCamera(_creationParam.configuration.Clone(), _creationParam.enableBufferOutput);
					} catch(Exception ex) {
						Log.e(DeviceName, "starting camera ex: " + ex.getMessage());
					}
					// Success is judged by whether the controller holds a camera, not by the
					// absence of an exception.
					final int errorcode = _cameraController.IsOpened() ? 0 : -1;
					// The result is handed back off the control thread through StreamDeviceCaller.
					StreamDeviceCaller.CallAsyncly(new Runnable() {
						@Override
						public void run() {
							handleCameraOpened(opencnt, errorcode);
						}
					});
				}
			}
		});
		
		return 0;
	}
	
	private void handleCameraOpened(final int opencnt, final int error) {
		Log.i(DeviceName, "handle camera opened, err: " + error + ", status: " + _targetStatus);
		Log.i(DeviceName, "opencnt: " + opencnt + " vs " + _openedCount);
		// Acts only on the newest request that is still opening. For example, two opens capture 0
		// and 1 and leave _openedCount at 2; the first result fails 0 + 1 == 2 and is ignored,
		// while the second passes.
		if (_targetStatus == Status.Opening && opencnt + 1 == _openedCount) { // skip unhandled opened/error request
			if (error == 0)  {
				// Takes the controller's configuration, which may differ from the requested one
				// after the listener's pre-configuration.
				_aliveConfiguration = _cameraController.CurrentConfiguration().Clone();
				_targetStatus = Status.Opened;
				RaiseEventToListener(ListenerEvt_Opened, null);
			}
			else {
				// release resources
				StopCamera();
				// Returns the device to disabled so that a later EnableDevice(true) starts over.
				SetDeviceEnabled(false);
				
				RaiseEventToListener(ListenerEvt_Error, null);
			}
		}
	}

	// stop camera
	private void StopCamera() {
		Log.i(DeviceName, "stopping camera, status: " + _targetStatus);
		
		// When the device is already Closed, nothing is queued and only the alive configuration is
		// cleared below.
		if (_targetStatus == Status.Opened || _targetStatus == Status.Opening) {
			// Set before queuing, so that a pending open runnable sees Closed and does nothing.
			_targetStatus = Status.Closed;
			_cameraThreadHandler.SendRunnable(new Runnable() { // camera controller release
				@Override
				public void run() {
					// Rechecked on the control thread, so a reopen that has set Opening again in
					// the meantime keeps its camera.
					if (_targetStatus == Status.Closed && _cameraController.IsOpened()) {
						_cameraController.StopCamera();
						// The texture is released on its own thread after the camera has stopped.
						_textureThreadHandler.SendRunnable(new Runnable() { // texture controller release
							public void run() {
								_textureController.ReleaseTexture();
							}
						});
					}
				}
			});
		}
		
		// Cleared unconditionally, even when no stop was queued.
		_aliveConfiguration = null;
	}
	
	// start texture update thread
	private void StartTextureThread() {
		// Does nothing if the thread already exists.
		if (_textureThread == null) {
			Log.i(DeviceName, "starting texture thread");
			
			_textureThread = new HandlerThread("sdcamera.texture.thread");
			_textureThread.start();
			_textureThreadHandler = new RunnableHandler(_textureThread.getLooper());
			_textureController = new SDCameraTextureController(this, _textureThreadHandler);
			
			// EGL setup runs on the texture thread and is guarded so that an existing context is
			// not replaced.
			_textureThreadHandler.SendRunnable(new Runnable() { // setup egl
				@Override
				public void run() {
					if (_textureController.GetEGLContext() == null)
						_textureController.SetupEGL();
				}
			});
		}
	}
	
	// stop texture update thread
	private void StopTextureThread() {
		if (_textureThread != null) {
			Log.i(DeviceName, "stopping texture thread");
			
			// EGL release is handed to the texture thread before its looper is told to quit.
			_textureThreadHandler.SendRunnable(new Runnable() {
				@Override
				public void run() {
					_textureController.ReleaseEGL();
				}
			});
			// The references are dropped so that a later StartTextureThread builds a fresh thread,
			// handler and controller.
			_textureThread.quit();
			_textureThread = null;
			_textureThreadHandler = null;
			_textureController = null;
		}
	}
	
	// start Control Thread
	private void StartCameraThread() {
		// Does nothing if the thread already exists; each new thread gets a new controller.
		if (_cameraThread == null) {
			Log.i(DeviceName, "starting control thread");
			_cameraThread = new HandlerThread("sdcamera.control.thread");
			_cameraThread.start();
			_cameraThreadHandler = new RunnableHandler(_cameraThread.getLooper());
			_cameraController = new SDCameraController(this);
		}
	}

	// stop control thread
	private void StopCameraThread() {
		// Quits without stopping the camera; Reset calls StopCamera before this.
		if (_cameraThread != null) {
			Log.i(DeviceName, "stopping control thread");
			_cameraThread.quit();
			_cameraThread = null;
			_cameraThreadHandler = null;
			_cameraController = null;
		}
	}

	// implement camera controller listener
	public void onCameraControllerPreConfigureCamera(Camera.Parameters parameters, Configuration configuration) {
		// Called from ConfigureCamera on the control thread; the listener gets the raw
		// Camera.Parameters plus a clone of the configuration.
		PreConfigureCameraParameter param = new PreConfigureCameraParameter();
		param.cameraParameters = parameters;
		param.configuration = configuration.Clone();
		// Listener edits to the clone are read back below, but only width, height, format and fps,
		// so any orientation or facing changes are ignored.
		RaiseEventToListener(ListenerEvt_PreConfigureCamera, param);
		
		// apply camera/configuration changes
		configuration.width = param.configuration.width;
		configuration.height = param.configuration.height;
		configuration.format = param.configuration.format;
		configuration.fps = param.configuration.fps;
	}
	
	public void onCameraControllerCameraError(SDCameraController controller, final int errorcode) {
		Log.e(DeviceName, "on camera error, status: " + _targetStatus);
		
		// report the error to the listeners
		if (_targetStatus == Status.Opened) {
			// State changes for the error run through StreamDeviceCaller, as open results do,
			// rather than on the control thread.
			StreamDeviceCaller.CallAsyncly(new Runnable() {
				@Override
				public void run() {
					if (_targetStatus == Status.Opened) { // may have been closed meanwhile
						StopCamera();
						SetDeviceEnabled(false);
						RaiseEventToListener(ListenerEvt_Error, null);
					}
				}
				
			});
		}
	}
	
	public SurfaceTexture onCameraControllerRequestSurfaceTexture(SDCameraController controller, Configuration configuration) {
		assert _textureThread != null;
		
		// re-create texture on the texture thread
		_textureThreadHandler.SendRunnable(new Runnable() {
			public void run() {
				_textureController.RecreateTexture();
			}
		});
		
		// Returns the texture controller's SurfaceTexture after the recreation runnable has been
		// sent; the controller treats null as a failed start.
		return _textureController.GetSurfaceTexture();
	}
	
	public void onCameraControllerDataCallback(SDCameraController controller, byte[] data, Configuration configuration) {
		// Frames are dropped unless the device is opened, so previews during Opening never reach
		// consumers.
		if (_targetStatus == Status.Opened && data != null) {
			IStreamPort stmport = GetStreamPort(StreamPortCallbackId);
			if (stmport != null) {
				CameraStreamPort cameraPort = (CameraStreamPort)stmport;
				if (cameraPort.HasConsumerConnected()) {
					StreamData stmdata = new StreamData();
					stmdata.dataType = StreamBase.DataType.Buffer;
					stmdata.transferWay = StreamBase.DataTransferWay.Copy;
					// The camera's own array is passed without copying; SDCameraController gives
					// it back to the camera as soon as this method returns.
					stmdata.buffer = data;
					stmdata.bufferOffset = 0;
					stmdata.bufferLength = data.length;
					StreamData.PictureDescription description = new StreamData.PictureDescription();
					stmdata.description = description;
					// Any format other than YV12 is reported as NV21, which matches the two
					// formats IsConfigurationValid allows.
					description.fmt = configuration.format == ImageFormat.YV12 ? StreamData.PictureDescription.Format.YV12: StreamData.PictureDescription.Format.NV21;
					description.width = configuration.width;
					description.height = configuration.height;
					stmdata.reference = 0;
					stmdata.timestamp = StreamUtils.CurrentTimestamp();

					cameraPort.DispatchCameraDataToConsumers(0, stmdata);
					
					Log.d(DeviceName, "onCameraControllerDataCallback timestamp: " + stmdata.timestamp + ", len: " + data.length);
				}
			}
		}
	}
	
	// implement texture thread listener
	public void onFrameTextureAvailable(SDCameraTextureController handler) {
		// The alive configuration supplies the frame size, so frames that arrive before
		// handleCameraOpened are dropped.
		if (_targetStatus == Status.Opened && _aliveConfiguration != null) {
			SurfaceTexture surface = _textureController.GetSurfaceTexture();
			if (surface != null) {
				IStreamPort stmport = GetStreamPort(StreamPortTextureId);
				if (stmport != null) {
					CameraStreamPort cameraPort = (CameraStreamPort)stmport;
					if (cameraPort.HasConsumerConnected()) {
						StreamData stmdata = new StreamData();
						stmdata.dataType = StreamBase.DataType.Texture;
						stmdata.transferWay = StreamBase.DataTransferWay.Reference;
						// Consumers receive the texture by reference: the EGL context, texture id
						// and external-OES target identify what to sample.
						stmdata.textureContext = _textureController.GetEGLContext();
						stmdata.textureId = _textureController.GetTextureId();
						stmdata.textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
						StreamData.PictureDescription description = new StreamData.PictureDescription();
						stmdata.description = description;
						description.fmt = StreamData.PictureDescription.Format.RGBA;
						description.width = _aliveConfiguration.width;
						description.height = _aliveConfiguration.height;
						// The 16 floats receive the 4x4 transform that the SurfaceTexture gives
						// for the current frame.
						description.texMatrix = new float[16];
						surface.getTransformMatrix(description.texMatrix);
						stmdata.reference = 0;
						stmdata.timestamp = StreamUtils.CurrentTimestamp();
						
						cameraPort.DispatchCameraDataToConsumers(0, stmdata);
						
						Log.d(DeviceName, "onFrameTextureAvailable timestamp: " + stmdata.timestamp);
					}
				}
			}
		}
	}
	
	// stream port exposed by the camera device
	private class CameraStreamPort extends StreamPushProvider implements IStreamPort {
		/**
		 * Keeps the description so that GetStreamPort can look ports up by id.
		 */
		private StreamPortDescription _portDesc;
		
		public CameraStreamPort(StreamPortDescription portdesc) {
			super(portdesc);
			_portDesc = portdesc;
		}
		
		public StreamPortDescription GetDescription() {
			return _portDesc;
		}
		
		/**
		 * The port itself is the push-provider stream that consumers connect to.
		 */
		public StreamBase GetStream() {
			return this;
		}
		
		public void DispatchCameraDataToConsumers(long stmid, final StreamData stmdata) {
			DispatchDataToConnectedConsumers(stmid, stmdata);
		}

		public boolean HasConsumerConnected() {
			return NumOfConnectedConsumers() > 0;
		}
	}
}
