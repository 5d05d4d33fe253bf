package com.velviria.android.sdk;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.view.Display;

import com.velviria.android.base.CameraUtils;
import com.velviria.android.base.DeviceUtils;
import com.velviria.android.base.DeviceUtils.ScreenRatio;
import com.velviria.android.base.StreamBase.DataType;
import com.velviria.android.base.StreamData;
import com.velviria.android.base.StreamDeviceBase;
import com.velviria.android.base.StreamDeviceBase.StreamPortDescription;
import com.velviria.android.base.StreamDeviceFactory;
import com.velviria.android.base.StreamPushConsumer;
import com.velviria.android.base.StreamPushProvider;
import com.velviria.android.glfilter.GLFilterUtils;
import com.velviria.android.glfilter.GLFilterUtils.BeautyLevel;
import com.velviria.android.video.SDCamera;
import com.velviria.android.video.SDCamera.PreConfigureCameraParameter;
import com.velviria.android.video.SDLayerSurfaceView;

import java.io.File;
import java.util.List;

/**
 * 录制小视频。
 * <br />
 * 基本使用顺序：
 * <ul>
 * <li>调用 {@link ShortVideoRecorderImpl#Initialize()} 完成初始化。</li>
 * <li>获取 {@link ShortVideoRecorderImpl#GetPreviewView()} 并添加进 UI 以显示视频。</li>
 * <li>调用 {@link ShortVideoRecorderImpl#OpenCamera(int, boolean)} 开启摄像头预览。</li>
 * <li>调用 {@link ShortVideoRecorderImpl#StartRecording(boolean)} 开始录像。</li>
 * <li>调用 {@link ShortVideoRecorderImpl#StopRecording()} 停止录像。</li>
 * <li>调用 {@link ShortVideoRecorderImpl#StartPlayback(String, boolean, float, float)} 回放录像。</li>
 * <li>调用 {@link ShortVideoRecorderImpl#ConvertToMp4Asyncly(String, String, MaskAnimation[], boolean, float, float)} 将录像转换为 mp4 文件。</li>
 * <li>调用 {@link ShortVideoRecorderImpl#Release()} 释放资源。</li>
 * </ul>
 */
@SuppressWarnings("deprecation")
class ShortVideoRecorderImpl implements IShortVideoRecorder, StreamDeviceBase.IStreamDeviceEventListener
{
    /** 释放资源。 */
    @Override
    public void Release()
    {
    }
    
    /** 当前的上下文状态。 */
    @Override
    public State CurrentState()
    {
        return this._state;
    }
    
    /** 获取当前录制视频的尺寸。*/
    @Override
    public Point GetRecordingVideoSize()
    {
        return new Point();
    }
    
    /** 指示是否支持美颜滤镜。
     * @return 是否支持。*/
    @Override
    public boolean IsBeautyFilterSupported()
    {
        return (this._beautyLevel != BeautyLevel.None);
    }
    
    /** 构造器。
     * @param tempfolder 用于存放临时文件的文件夹。
     * @param listener 视频编辑事件监听器。*/
    public ShortVideoRecorderImpl(Display dp, String tempfolder, IListener listener)
    {
        this._display = dp;
        this._tempFolder = tempfolder;
        this._listener = listener;
    }
    
    /** 一次性初始化。确保在开启录制相关接口前，先调用本接口。
     */
    public void Initialize() throws MMCException
    {
        try
        {
            if (this._listener == null)
                throw new MMCException(-1, "null listener");
            
            File tempfolder = new File(this._tempFolder);
            if (!tempfolder.canWrite())
                throw new MMCException(-2, "access denied in temp folder");
            // 150000000 is counted in bytes, so the floor is 150,000,000 bytes (about 143 MiB),
            // checked before the path is made absolute.
            if (tempfolder.getUsableSpace() < 150000000) // 至少保证 150M。
                throw new MMCException(-3, "usable space in temp folder is less than 150MB");
            // From here on _tempFolder holds the absolute form of the folder.
            this._tempFolder = tempfolder.getAbsolutePath();
            
            // Order matters: InitializeRenderPass sets _beautyLevel and _videoSize, which
            // InitializeCamera reads, and InitializeLayerRenderer needs _camera to exist.
            this.InitializeRenderPass();
            this.InitializeCamera();
            this.InitializeLayerRenderer();
        }
        catch(MMCException mmcex)
        {
            // An MMCException passes through with its own code; any other exception becomes code
            // -4 with its message.
            throw mmcex;
        }
        catch(Exception ex)
        {
            throw new MMCException(-4, ex.getMessage());
        }
        
        return;
    }
    
    /**
     * 获取预览的视图。由于预览的视图仅在初始化之后可以获得，因此不能在初始化前调用。
     */
    @Override
    public GLSurfaceView GetPreviewView()
    {
        // On a failed thread check the caller gets null instead of the view.
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.GetPreviewView"))
            return null;
        
        return this._layerView;
    }
    
    /** 打开摄像头。
     * @param facingType 摄像头面值，对应于系统接口 Camera.CameraInfo.facing。
     * @param toEnableBeauty 是否立即启用美化效果。
     */
    @Override
    public void OpenCamera(int facingType, boolean toEnableBeauty) throws MMCException
    {
        MMCSDK.VerifyCallingThread("ShortVideoRecorder.OpenCamera");
        
        // While already previewing, only the beauty flag may change; a different facing requires
        // CloseCamera first.
        if (this._state == State.Previewing)
        {
            if (this._cameraConfiguration.facing != facingType)
                throw new MMCException(-1, "changing facing must close the camera firstly");
            
            // The beauty request is dropped when the device has no beauty support.
            if (this._beautyLevel != BeautyLevel.None)
                this._cameraBeautyEnabled = toEnableBeauty;
            return;
        }
        
        if (facingType != CameraInfo.CAMERA_FACING_FRONT && facingType != CameraInfo.CAMERA_FACING_BACK)
            throw new MMCException(-1, "facing value is invalid");
        if (CameraUtils.FindCameraIdByFacingType(facingType) <= 0)
            throw new MMCException(-1, "facing is not supported by device");
        
        this._cameraConfiguration.facing = facingType;
        // Orientation is recomputed from the display on every open, not kept from an earlier open.
        this._cameraConfiguration.orientation = CameraUtils.CalculateCameraOrientation(this._display, facingType);
        // The configuration is handed to the device before it is enabled.
        this._camera.ControlDevice(1, this._cameraConfiguration);
        
        // StartRecording refuses while this is false, even though the state below becomes
        // Previewing.
        this._cameraOpened = false;
        int ret = this._camera.EnableDevice(true, null);
        if (ret != 0)
            throw new MMCException(-2, "failed to open camera");
        
        // The state changes only after the device opened; on failure it stays as it was.
        this._state = State.Previewing;
    }
    
    /** 关闭摄像头。 */
    @Override
    public void CloseCamera()
    {
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.CloseCamera"))
            return;
        
        if (this._state == State.Previewing || this._state == State.Recording)
        {
            State preState = this._state;
            // The state drops to Idle before the device is disabled, so the frame handler, which
            // passes only Previewing and Recording, ignores frames that still arrive.
            this._state = State.Idle;
            this._camera.EnableDevice(false, null);
            this._cameraOpened = false;
            if (preState == State.Recording)
                ;
        }
        else
        {
            // In any other state the device is expected to be off already.
            assert !this._camera.IsDeviceEnabled();
        }
    }
    
    /** 启用或禁用摄像头美化视图。
     * @param toEnable 是否启用美化效果。
     */
    @Override
    public void EnableCameraBeauty(boolean toEnable)
    {
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.EnableCameraBeauty"))
            return;
        
        // Ignored outside Previewing or without beauty support, with no error.
        if (this._state == State.Previewing && this._beautyLevel != BeautyLevel.None)
            this._cameraBeautyEnabled = toEnable;
    }
    
    /** 更新摄像头的 mask 动画。
     * @param masks 新的人脸蒙板动画数组。
     */
    @Override
    public void UpdateCameraMasks(MaskAnimation[] masks)
    {
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.UpdateCameraMasks"))
            return;
    }
    
    /** 开始录制。
     * @param toMuteMic 是否禁用麦克风。
     */
    @Override
    public void StartRecording(boolean toMuteMic) throws MMCException
    {
        MMCSDK.VerifyCallingThread("ShortVideoRecorder.StartRecording");
        
        if (this._state != State.Previewing)
            throw new MMCException(-1, "state is not in previewing");
        
        if (!this._cameraOpened)
            throw new MMCException(-1, "camera is being opened, try later");
        
        // Runs while the state is still Previewing, so the previous file name is dropped before a
        // new one is made.
        this.ClearRecordedFile();
        
        if (!this.GenerateRecordingFilename())
            throw new MMCException(-2, "failed to create recording file");
        
        if (!this.StartRecordingInternally())
            throw new MMCException(-3, "failed to record, internal error");
        
        // Recording is entered only after the name and the internal start both succeeded.
        this._state = State.Recording;
    }
    
    /** 停止录制。 */
    @Override
    public void StopRecording()
    {
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.StopRecording"))
            return;
        
        if (this._state == State.Recording)
        {
            // Leaving Recording first stops the frame handler from copying textures to RAM.
            this._state = State.Previewing;
            this.StopRecordingInternally();
        }
    }
    
    /** 指示录制文件是否就绪。 */
    @Override
    public boolean IsRecordingFileReady()
    {
        // Ready means a file name is held; the file's contents are not checked.
        return this._tempRecordingFile != null;
    }
    
    /** 清除已录制的文件记录。录制或回放进行中时不做处理。 */
    @Override
    public void ClearRecordedFile()
    {
        if (this._tempRecordingFile != null)
        {
            // The name is kept while recording or playback may be using it.
            if (this._state == State.Recording || this._state == State.Playback)
                return;
            this._tempRecordingFile = null;
        }
    }
    
    /** 播放录制的视频。
     * @param mp3filename 配乐文件名。
     * @param playMicPhoneInputSound 是否播放录制的麦克风声音。
     * @param mp3Volume 配乐音量。
     * @param micPhoneVolume 录制音量。音量范围：[0.0, 1.0]
     */
    @Override
    public void StartPlayback(String mp3filename, boolean playMicPhoneInputSound, float mp3Volume, float micPhoneVolume) throws MMCException
    {
        MMCSDK.VerifyCallingThread("ShortVideoRecorder.StartPlayback");
        
        if (this._state == State.Recording)
            throw new MMCException(-1, "recording is ongoing");
        
        if (this._tempRecordingFile == null)
            throw new MMCException(-1, "no recording file for playback");
        
        // Preview is closed first, which sets the state to Idle; if the internal start then fails,
        // the camera stays closed and the state stays Idle.
        if (this._state == State.Previewing)
            this.CloseCamera();
        
        if (!this.StartPlaybackInternally())
            throw new MMCException(-1, "playback internal error");
        
        this._state = State.Playback;
        // The playback layer is selected only after playback started.
        this.ConfigRendererLayer(LayerID_Playback);
    }
    
    /** 停止播放视频。 */
    @Override
    public void StopPlayback()
    {
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.StopPlayback"))
            return;
        
        if (this._state != State.Playback)
            return;
        
        this.StopPlaybackInternally();
        // Playback ends in Idle, not Previewing, so OpenCamera must be called again for preview.
        this._state = State.Idle;
    }
    
    /** 配置音频播放的音量。
     * @param mp3Volume 配乐音量。音量范围：[0.0, 1.0]
     * @param micPhoneVolume 录制音量。音量范围：[0.0, 1.0]
     */
    @Override
    public void ConfigPlaybackVolumes(float mp3Volume, float micPhoneVolume)
    {
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.ConfigPlaybackVolumes"))
            return;
        
        if (this._state == State.Playback)
            ;
    }
    
    /** 将录制的文件转换成 mp4 文件。
     * @param whereToSave 目的 MP4 文件名。用户请注意保存在一个磁盘足够的位置。
     * @param mp3filename 配乐文件名。可以为 null，表示不加入配乐。
     * @param masks 当前摄像头的蒙板参数。改参数可以为 null。
     * @param alsoPlaySound 播放/音频同步时，是否在播放视频时也播放声音。
     * @param mp3Volume 配乐音量。音量范围：[0.0, 1.0]
     * @param micPhoneVolume 录制音量。音量范围：[0.0, 1.0]
     */
    @Override
    public void ConvertToMp4Asyncly(String whereToSave, String mp3filename, MaskAnimation[] masks, boolean alsoPlaySound, float mp3Volume, float micPhoneVolume) throws MMCException
    {
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.ConvertToMp4Asyncly"))
        {
            return;
        }
    }
    
    private State _state;
    private IListener _listener;
    private String _tempFolder;
    private String _tempRecordingFile;
    private BeautyLevel _beautyLevel;
    private Point _videoSize;
    private Point _cameraPreviewSize = new Point();
    private Display _display;
    private boolean _cameraOpened;
    
    private SDCamera.Configuration _cameraConfiguration;
    private SDCamera _camera;
    private SDLayerSurfaceView _layerView;
    private CameraStreamConsumer _cameraConsumer;
    private boolean _cameraBeautyEnabled;
    private ShortVideoRecorderShader _shader;
    private GLTextureMover _textureMover;
    private Object _shaderLock = new Object();
    private int _previewLayerId;
    private int _playbackLayerId;
    
    private void InitializeRenderPass()
    {
        ScreenRatio ratio = DeviceUtils.DetectScreenRatio(null);
        boolean isTextureMode = CameraUtils.isCameraSupportTextureOutput;
        if (isTextureMode)
        {
            int devyear = DeviceUtils.DetectDeviceYearClass(null);
            // Beauty needs texture output from the camera; the level comes from the device year
            // class.
            this._beautyLevel = GLFilterUtils.DetectDeautyFilterCapability(devyear);
        }
        else
        {
            this._beautyLevel = BeautyLevel.None;
        }
        
        if (ratio == ScreenRatio.Ratio4to3)
        {
            this._videoSize = new Point(480, 640); // 4:3
        }
        else
        {
            // 368 is close to the 9:16 width of 640 (640 × 9 / 16 = 360).
            this._videoSize = new Point(368, 640); // 9:16
        }
    }
    
    private void InitializeCamera()
    {
        this._cameraConfiguration = new SDCamera.Configuration();
        this._cameraConfiguration.format = ImageFormat.NV21;
        this._cameraConfiguration.fps = 16;
        // The camera is configured landscape while _videoSize is portrait: video 368x640 gives
        // camera width 640, height 368.
        this._cameraConfiguration.width = this._videoSize.y;
        this._cameraConfiguration.height = this._videoSize.x;
        this._cameraConfiguration.facing = CameraInfo.CAMERA_FACING_FRONT;
        this._cameraConfiguration.orientation = 0;
        
        SDCamera.CreationParam param = new SDCamera.CreationParam();
        // Buffer output is turned on only when there is no beauty.
        param.enableBufferOutput = (this._beautyLevel == BeautyLevel.None);
        param.configuration = this._cameraConfiguration;
        
        this._camera = (SDCamera)StreamDeviceFactory.CreateDevice("sdcamera", param, this);
        for (StreamPortDescription desc : this._camera.QueryPortDescription())
        {
            // 无美颜时接缓冲输出端口，有美颜时接纹理输出端口。
            if ((desc.purpose == 2 && this._beautyLevel == BeautyLevel.None) ||
                (desc.purpose == 1 && this._beautyLevel != BeautyLevel.None))
            {
                ((StreamPushProvider)this._camera.GetStreamPort(desc.portId).GetStream()).ConnectConsumer(this._cameraConsumer, null);
                // Only the first matching port is connected.
                break;
            }
        }
    }
    
    private void InitializeLayerRenderer()
    {
        if (this._beautyLevel != BeautyLevel.None)
        {
            // With beauty, the view is built on the camera's texture context; without beauty it
            // gets none.
            SDCamera.CameraEGLContextInfo eglCtx = new SDCamera.CameraEGLContextInfo();
            this._camera.ControlDevice(3, eglCtx);
            this._layerView = new SDLayerSurfaceView(MMCSDK.GetContext(), eglCtx.cameraTextureContext);
        }
        else
        {
            this._layerView = new SDLayerSurfaceView(MMCSDK.GetContext(), null);
        }
    }    
    
    private void PreconfigCameraSize(PreConfigureCameraParameter param)
    {
        // On 4:3 screens the preview matches the video size; otherwise candidates are tried in
        // order and the first supported one wins.
        if (DeviceUtils.DetectScreenRatio() == ScreenRatio.Ratio4to3)
        {
            this._cameraPreviewSize.x = this._videoSize.x;
            this._cameraPreviewSize.y = this._videoSize.y;
        }
        else
        {
            // This 480x640 fallback stays when the list is empty or no candidate matches, and is
            // not itself checked against the list.
            this._cameraPreviewSize.x = 480;
            this._cameraPreviewSize.y = 640;
            
            List<Camera.Size> previewSizes = param.cameraParameters.getSupportedPreviewSizes();
            if (previewSizes != null && previewSizes.size() > 0)
            {
                // 依次尝试较小的预览尺寸，只有 2013 年及以后的设备才尝试 720P。
                if (ShortVideoRecorderImpl.IsSupportedInPreviewSizeList(new Point(432, 768), previewSizes))
                {
                    this._cameraPreviewSize.x = 432;
                    this._cameraPreviewSize.y = 768;
                }
                else if (ShortVideoRecorderImpl.IsSupportedInPreviewSizeList(new Point(480, 864), previewSizes))
                {
                    this._cameraPreviewSize.x = 480;
                    this._cameraPreviewSize.y = 864;
                }
                else if (ShortVideoRecorderImpl.IsSupportedInPreviewSizeList(new Point(544, 960), previewSizes))
                {
                    this._cameraPreviewSize.x = 544;
                    this._cameraPreviewSize.y = 960;
                }
                else if (DeviceUtils.DetectDeviceYearClass(null) >= 2013
                        && ShortVideoRecorderImpl.IsSupportedInPreviewSizeList(new Point(720, 1280), previewSizes))
                {
                    this._cameraPreviewSize.x = 720;
                    this._cameraPreviewSize.y = 1280;
                }
            }
        }
        
        // Written back landscape, matching the camera's width/height order.
        param.configuration.width = this._cameraPreviewSize.y;
        param.configuration.height = this._cameraPreviewSize.x;
    }

    /**
     * The Point is portrait and the list entries landscape, so Point(432, 768) matches a
     * Camera.Size of 768x432.
     */
    private static boolean IsSupportedInPreviewSizeList(Point size, List<Camera.Size> sizes)
    {
        for (Camera.Size sz : sizes)
        {
            if (sz.width == size.y && sz.height == size.x)
                return true;
        }
        return false;
    }

    private boolean StartRecordingInternally()
    {
        return false;
    }

    private void StopRecordingInternally()
    {

    }
    
    private boolean StartPlaybackInternally()
    {
        return false;
    }
    
    private void StopPlaybackInternally()
    {
        
    }
    
    private boolean GenerateRecordingFilename()
    {
        return false;
    }
    
    private void ConfigRendererLayer(int layerId)
    {
        
    }

    private static final int LayerID_Preview = 1;
    private static final int LayerID_Playback = 2;
    
    /**
     * Receives camera frames from whichever port InitializeCamera connected.
     */
    private class CameraStreamConsumer extends StreamPushConsumer
    {
        public CameraStreamConsumer(StreamPortDescription description)
        {
            super(description);
        }
        
        @Override
        protected void onPushDataFromProvider(StreamPushProvider provider, long provideTimestamp, StreamData data)
        {
            if (ShortVideoRecorderImpl.this._beautyLevel != BeautyLevel.None)
            {
                // With beauty, only external OES textures are used; other data is dropped.
                if (data.dataType != DataType.Texture || data.textureTarget != GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
                    return;
                    
                if (ShortVideoRecorderImpl.this._state != State.Previewing && ShortVideoRecorderImpl.this._state != State.Recording)
                    return;
                
                if (ShortVideoRecorderImpl.this._shader != null)
                {
                    // The beauty flag is read per frame, so a toggle applies from the next frame.
                    StreamData output = ShortVideoRecorderImpl.this._shader.ProcessCameraTexture(data, ShortVideoRecorderImpl.this._cameraBeautyEnabled);
                    if (output != null)
                    {
                        // The preview layer is updated while previewing and while recording; RAM
                        // copies are made only while recording.
                        ShortVideoRecorderImpl.this._layerView.UpdateLayer(ShortVideoRecorderImpl.this._previewLayerId, output);
                        if (ShortVideoRecorderImpl.this._state == State.Recording)
                        {
                            if (ShortVideoRecorderImpl.this._textureMover != null)
                            {
                                StreamData[] textures = ShortVideoRecorderImpl.this._textureMover.CopyTextureToRAM(output);
                                if (textures != null)
                                {
                                    for (StreamData datum : textures)
                                    {
                                        // 拷贝出的数据暂未处理。
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            else
            {
                // Without beauty, only non-empty buffers pass.
                if (data.dataType != DataType.Buffer || data.bufferLength <= 0)
                    return;
                
                if (ShortVideoRecorderImpl.this._state != State.Previewing && ShortVideoRecorderImpl.this._state != State.Recording)
                    return;
            }
        }
    }

    @Override
    public void onStreamDeviceEvent(StreamDeviceBase device, int event, Object param)
    {
        // Events 1 and 2 need no handling here.
        if (event == 1 || event == 2)
            return;
        
        if (event == 3)
        {
            // This event carries a PreConfigureCameraParameter; PreconfigCameraSize writes the
            // chosen size into its configuration.
            PreConfigureCameraParameter configParam = (PreConfigureCameraParameter)param;
            this.PreconfigCameraSize(configParam);
        }
        else if (event == 3)
        {
            if (this._beautyLevel != BeautyLevel.None)
            {
                // Setup and release of the shader run under _shaderLock.
                synchronized(this._shaderLock)
                {
                    if (this._shader != null)
                        this._shader.Setup(this._videoSize, this._beautyLevel);
                }
            }
        }
        else if (event == 4 && this._beautyLevel != BeautyLevel.None)
        {
            synchronized(this._shaderLock)
            {
                if (this._shader != null)
                    this._shader.Release();
            }
        }
    }

}
