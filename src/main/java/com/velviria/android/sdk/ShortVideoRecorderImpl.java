/*
 * Records a short clip from the camera and, unless muted, the microphone into a temporary file of
 * typed records. It plays that file back at its recorded pace, and re-encodes it into an MP4 on a
 * worker thread. Public calls move _state between Idle, Previewing, Recording, Playback and, after
 * Release, Zombie. Camera frames reach CameraStreamConsumer and mic PCM reaches MicStreamConsumer,
 * and both read _state or append through WriteRecord under _recordingLock. PlaybackLoop runs on
 * its own thread and feeds frames to the playback layer and PCM to MicPlaybackProvider.
 * ConvertToMp4 rereads the whole file and drives MediaCodec encoders and a MediaMuxer.
 */
package com.velviria.android.sdk;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;

import com.velviria.android.audio.SDAudio;
import com.velviria.android.base.CameraUtils;
import com.velviria.android.base.DeviceUtils;
import com.velviria.android.base.DeviceUtils.ScreenRatio;
import com.velviria.android.base.StreamBase;
import com.velviria.android.base.StreamBase.DataTransferWay;
import com.velviria.android.base.StreamBase.DataType;
import com.velviria.android.base.StreamBase.InterfaceType;
import com.velviria.android.base.StreamData;
import com.velviria.android.base.StreamDeviceBase;
import com.velviria.android.base.StreamDeviceBase.StreamPortDescription;
import com.velviria.android.base.StreamDeviceCaller;
import com.velviria.android.base.StreamDeviceFactory;
import com.velviria.android.base.StreamPullConsumer;
import com.velviria.android.base.StreamPullProvider;
import com.velviria.android.base.StreamPushConsumer;
import com.velviria.android.base.StreamPushProvider;
import com.velviria.android.base.StreamUtils;
import com.velviria.android.glfilter.GLFilterUtils;
import com.velviria.android.glfilter.GLFilterUtils.BeautyLevel;
import com.velviria.android.video.SDCamera;
import com.velviria.android.video.SDCamera.PreConfigureCameraParameter;
import com.velviria.android.video.SDLayerSurfaceView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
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
        // When the calling-thread check fails, Release returns without stopping or resetting
        // anything.
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.Release"))
            return;
        
        // Playback is stopped first so its thread is joined and the music player released.
        // CloseCamera then ends any recording, which closes the file and notifies the listener,
        // before the devices are reset.
        this.StopPlayback();
        this.CloseCamera();
        this._camera.Reset();
        // The audio device exists only after GetAudioDevice has run for a recording or playback
        // with sound, hence the null check.
        if (this._audioDevice != null)
            this._audioDevice.Reset();
        this._state = State.Zombie;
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
        // Returns a new Point so callers cannot change the size that the camera configuration and
        // shader setup read.
        return new Point(this._videoSize);
    }
    
    /** 指示是否支持美颜滤镜。
     * @return 是否支持。*/
    @Override
    public boolean IsBeautyFilterSupported()
    {
        // _beautyLevel is fixed once in InitializeRenderPass. It is None whenever the camera
        // cannot output textures, so support also implies the texture path in
        // CameraStreamConsumer.
        return (this._beautyLevel != BeautyLevel.None);
    }
    
    /** 构造器。
     * @param tempfolder 用于存放临时文件的文件夹。
     * @param listener 视频编辑事件监听器。*/
    public ShortVideoRecorderImpl(Display dp, String tempfolder, IListener listener)
    {
        // Only stores the arguments; Initialize validates them and replaces the folder with its
        // absolute path.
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
            // Checks run in order and each failure has its own code: -1 no listener, -2 folder not
            // writable, -3 too little space, -4 any other exception.
            if (this._listener == null)
                throw new MMCException(-1, "null listener");
            
            File tempfolder = new File(this._tempFolder);
            if (!tempfolder.canWrite())
                throw new MMCException(-2, "access denied in temp folder");
            // 150000000 bytes; for example, a folder with 149,999,999 usable bytes is rejected
            // with -3.
            if (tempfolder.getUsableSpace() < 150000000) // 至少保证 150M。
                throw new MMCException(-3, "usable space in temp folder is less than 150MB");
            // GenerateRecordingFilename later creates each .rec file inside this absolute path.
            this._tempFolder = tempfolder.getAbsolutePath();
            
            // The order matters. InitializeRenderPass sets _videoSize and _beautyLevel, which
            // InitializeCamera reads for the frame size and port choice, and
            // InitializeLayerRenderer needs _camera to query its EGL context.
            this.InitializeRenderPass();
            this.InitializeCamera();
            this.InitializeLayerRenderer();
        }
        catch(MMCException mmcex)
        {
            // MMCException is rethrown unchanged so its code survives; only other exceptions are
            // wrapped with -4.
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
        // Null on a failed thread check, and also before Initialize, since _layerView is only
        // assigned there.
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
        
        // While previewing, a repeated call may not switch facing. With the same facing it only
        // updates the beauty flag and returns without reopening the camera.
        if (this._state == State.Previewing)
        {
            if (this._cameraConfiguration.facing != facingType)
                throw new MMCException(-1, "changing facing must close the camera firstly");
            
            // The flag is ignored when the device has no beauty support.
            if (this._beautyLevel != BeautyLevel.None)
                this._cameraBeautyEnabled = toEnableBeauty;
            return;
        }
        
        // Only front and back facings are accepted, and only if the device has a camera with that
        // facing.
        if (facingType != CameraInfo.CAMERA_FACING_FRONT && facingType != CameraInfo.CAMERA_FACING_BACK)
            throw new MMCException(-1, "facing value is invalid");
        if (CameraUtils.FindCameraIdByFacingType(facingType) < 0)
            throw new MMCException(-1, "facing is not supported by device");
        // A running recording keeps the camera until StopRecording; a running playback is
        // stopped first, as StartPlayback closes the preview.
        if (this._state == State.Recording)
            throw new MMCException(-1, "recording is ongoing");
        // Has effect only in Playback; it stops the playback thread and music before the camera
        // takes the screen again.
        this.StopPlayback();
        
        // The orientation is derived from the display and the facing, so it must be recomputed
        // whenever the facing changes.
        this._cameraConfiguration.facing = facingType;
        this._cameraConfiguration.orientation = CameraUtils.CalculateCameraOrientation(this._display, facingType);
        // Reconfiguration comes before EnableDevice so the camera opens with the new facing, and
        // the view is switched back to the preview layer.
        this._camera.ControlDevice(SDCamera.CtrlCmd_Reconfiguration, this._cameraConfiguration);
        this.ConfigRendererLayer(this._previewLayerId);
        
        // Cleared here and set by ListenerEvt_Opened in onStreamDeviceEvent. StartRecording
        // refuses to run until that event has arrived.
        this._cameraOpened = false;
        int ret = this._camera.EnableDevice(true, null);
        // On failure _state stays as it was (Idle), so the call can simply be retried.
        if (ret != 0)
            throw new MMCException(-2, "failed to open camera");
        
        // Previewing is set right after the enable request, possibly before the Opened event,
        // which is why StartRecording also checks _cameraOpened.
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
            // _state is set to Idle before the camera is disabled, so CameraStreamConsumer drops
            // any frame still arriving. The previous state decides whether a recording must be
            // closed.
            State preState = this._state;
            this._state = State.Idle;
            this._camera.EnableDevice(false, null);
            this._cameraOpened = false;
            // Only an interrupted recording gets its file closed and the listener's
            // recording-stopped callback.
            if (preState == State.Recording)
                this.StopRecordingInternally();
        }
        else
        {
            // Outside Previewing and Recording the camera is expected to be disabled; the assert
            // checks this only when assertions are on.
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
        
        // Takes effect only while previewing on a beauty-capable device; during Recording the
        // setting chosen earlier stays.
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
        
        // State is Previewing here, so this forgets the previous recording's path. If the next
        // step fails, IsRecordingFileReady then reports false.
        this.ClearRecordedFile();
        
        // Creates a new uniquely named .rec file, so a file from an earlier recording is not
        // overwritten.
        if (!this.GenerateRecordingFilename())
            throw new MMCException(-2, "failed to create recording file");
        
        // Opens the record stream and, unless muted, hooks the mic to it.
        if (!this.StartRecordingInternally(toMuteMic))
            throw new MMCException(-3, "failed to record, internal error");
        
        // Video frames are written only while _state is Recording, so setting it last keeps frames
        // out until the stream exists.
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
            // Switching to Previewing first stops CameraStreamConsumer from writing video.
            // WriteRecord's null check under the lock covers a frame already in flight.
            this._state = State.Previewing;
            this.StopRecordingInternally();
        }
    }
    
    /** 指示录制文件是否就绪。 */
    @Override
    public boolean IsRecordingFileReady()
    {
        // The path is set before recording starts, so this is also true during a recording, not
        // only after StopRecording.
        return this._tempRecordingFile != null;
    }
    
    /** 清除已录制的文件记录。录制或回放进行中时不做处理。 */
    @Override
    public void ClearRecordedFile()
    {
        if (this._tempRecordingFile != null)
        {
            // The file is in use while recording or playing, so its path is kept.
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
        
        // Closing the camera ends preview frames. CloseCamera leaves _state Idle, which
        // StartPlaybackInternally relies on.
        if (this._state == State.Previewing)
            this.CloseCamera();
        
        // If this fails after the camera was closed, the recorder stays Idle with no preview.
        if (!this.StartPlaybackInternally(mp3filename, playMicPhoneInputSound, mp3Volume, micPhoneVolume))
            throw new MMCException(-1, "playback internal error");
        
        // _state is set after the internal start because StartPlaybackInternally tests for
        // Playback to stop a running playback first.
        this._state = State.Playback;
        this.ConfigRendererLayer(LayerID_Playback);
    }
    
    /** 停止播放视频。 */
    @Override
    public void StopPlayback()
    {
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.StopPlayback"))
            return;
        
        // Only a running playback is stopped. The result is Idle and the camera is not reopened;
        // OpenCamera must be called again.
        if (this._state != State.Playback)
            return;
        
        this.StopPlaybackInternally();
        // Idle lets OpenCamera and a new StartPlayback proceed.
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
        
        // Volumes change only during playback. The mic volume is read by PlaybackLoop for each
        // audio record, and the music volume goes straight to the player.
        if (this._state == State.Playback)
        {
            // Volatile, so the playback thread sees the new value on its next audio record.
            this._micPhoneVolume = micPhoneVolume;
            if (this._musicPlayer != null)
                this._musicPlayer.setVolume(mp3Volume, mp3Volume);
        }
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
    public void ConvertToMp4Asyncly(final String whereToSave, final String mp3filename, final MaskAnimation[] masks, final boolean alsoPlaySound, final float mp3Volume, final float micPhoneVolume) throws MMCException
    {
        if (!MMCSDK.VerifyCallingThreadQuietly("ShortVideoRecorder.ConvertToMp4Asyncly"))
        {
            return;
        }
        
        // Conversion may run from Idle, Previewing or Playback; only a running recording blocks
        // it.
        if (this._state == State.Recording)
            throw new MMCException(-1, "recording is ongoing");
        
        if (this._tempRecordingFile == null)
            throw new MMCException(-1, "no recording file for conversion");
        
        // The path is captured now, so a later ClearRecordedFile or new recording does not change
        // the file this conversion reads.
        final String recordingFile = this._tempRecordingFile;
        // ConvertToMp4 reports progress through the listener and logs any exception instead of
        // throwing, so the caller learns of the outcome only through progress callbacks.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ConvertToMp4(recordingFile, whereToSave, mp3filename, alsoPlaySound, mp3Volume, micPhoneVolume);
            }
        }, "shortvideo.convert").start();
    }
    
    private State _state = State.Idle;
    private IListener _listener;
    private String _tempFolder;
    /**
     * Absolute path of the current .rec file, or null when there is none.
     */
    private String _tempRecordingFile;
    /**
     * None selects the buffer path for camera frames; any other level selects the texture path.
     */
    private BeautyLevel _beautyLevel;
    /**
     * x is the short side and y the long side, for example 480x640. Camera configurations swap
     * them into landscape width and height.
     */
    private Point _videoSize;
    /**
     * Same short-side/long-side convention as _videoSize; PreconfigCameraSize fills it.
     */
    private Point _cameraPreviewSize = new Point();
    private Display _display;
    /**
     * Written by the device event callback and read by StartRecording.
     */
    private boolean _cameraOpened;
    
    private SDCamera.Configuration _cameraConfiguration;
    private SDCamera _camera;
    private SDLayerSurfaceView _layerView;
    private CameraStreamConsumer _cameraConsumer;
    private boolean _cameraBeautyEnabled;
    private ShortVideoRecorderShader _shader;
    private GLTextureMover _textureMover;
    /**
     * Guards shader setup and release, which run on the camera's texture thread.
     */
    private Object _shaderLock = new Object();
    /**
     * Guards _recordingStream, which the calling thread opens and closes and the camera and mic
     * threads write to.
     */
    private Object _recordingLock = new Object();
    /**
     * Layer ids let preview and playback frames go to separate layers of one view, and ShowLayer
     * picks which one is shown.
     */
    private int _previewLayerId = LayerID_Preview;
    private int _playbackLayerId = LayerID_Playback;
    /**
     * Incremented on each stop and passed to the listener, so the first recording reports 1.
     */
    private int _recordedCount;
    private DataOutputStream _recordingStream;
    private SDAudio _audioDevice;
    private MicStreamConsumer _micConsumer;
    private MicPlaybackProvider _micPlaybackProvider;
    private MediaPlayer _musicPlayer;
    private Thread _playbackThread;
    /**
     * Volatile flag read by PlaybackLoop for each record; cleared by StopPlaybackInternally.
     */
    private volatile boolean _playbackRunning;
    private volatile float _micPhoneVolume;
    
    private void InitializeRenderPass()
    {
        // The screen ratio picks the recording size below.
        ScreenRatio ratio = DeviceUtils.DetectScreenRatio(null);
        boolean isTextureMode = CameraUtils.isCameraSupportTextureOutput;
        if (isTextureMode)
        {
            // Beauty filters are considered only when the camera can output textures, and then
            // only at the level the device class allows.
            int devyear = DeviceUtils.DetectDeviceYearClass(null);
            this._beautyLevel = GLFilterUtils.DetectDeautyFilterCapability(devyear);
        }
        else
        {
            this._beautyLevel = BeautyLevel.None;
        }
        
        // A 4:3 screen records 480x640, any other ratio 368x640.
        if (ratio == ScreenRatio.Ratio4to3)
        {
            this._videoSize = new Point(480, 640); // 4:3
        }
        else
        {
            this._videoSize = new Point(368, 640); // 9:16
        }
    }
    
    private void InitializeCamera()
    {
        this._cameraConfiguration = new SDCamera.Configuration();
        this._cameraConfiguration.format = ImageFormat.NV21;
        // 16 fps matches the frame rate given to the H.264 encoder in ConvertToMp4.
        this._cameraConfiguration.fps = 16;
        // The camera frame is landscape, so width takes the long side: 640 by 480 or 640 by 368.
        this._cameraConfiguration.width = this._videoSize.y;
        this._cameraConfiguration.height = this._videoSize.x;
        this._cameraConfiguration.facing = CameraInfo.CAMERA_FACING_FRONT;
        this._cameraConfiguration.orientation = 0;
        
        // The consumer accepts textures when beauty is on and NV21 buffers otherwise, matching the
        // port connected below.
        this._cameraConsumer = new CameraStreamConsumer(new StreamPortDescription(InterfaceType.PushConsumer,
                this._beautyLevel == BeautyLevel.None ? DataType.Buffer : DataType.Texture, DataTransferWay.Copy));
        
        SDCamera.CreationParam param = new SDCamera.CreationParam();
        // Buffer output is enabled only without beauty, the case where frames are recorded as raw
        // buffers.
        param.enableBufferOutput = (this._beautyLevel == BeautyLevel.None);
        param.configuration = this._cameraConfiguration;
        
        // Passing this makes onStreamDeviceEvent receive the camera's Opened, pre-configure and
        // texture-thread events.
        this._camera = (SDCamera)StreamDeviceFactory.CreateDevice("sdcamera", param, this);
        // Only the first port whose purpose matches the mode is connected, because of the break
        // below.
        for (StreamPortDescription desc : this._camera.QueryPortDescription())
        {
            // 无美颜时接缓冲输出端口，有美颜时接纹理输出端口。
            if ((desc.purpose == SDCamera.StreamPortPurpose_Buffer && this._beautyLevel == BeautyLevel.None) ||
                (desc.purpose == SDCamera.StreamPortPurpose_Texture && this._beautyLevel != BeautyLevel.None))
            {
                ((StreamPushProvider)this._camera.GetStreamPort(desc.portId).GetStream()).ConnectConsumer(this._cameraConsumer, null);
                break;
            }
        }
    }
    
    private void InitializeLayerRenderer()
    {
        // With beauty, the view shares the camera's texture EGL context so it can draw textures
        // produced on the camera's thread.
        if (this._beautyLevel != BeautyLevel.None)
        {
            SDCamera.CameraEGLContextInfo eglCtx = new SDCamera.CameraEGLContextInfo();
            this._camera.ControlDevice(SDCamera.CtrlCmd_GetOpenGLContext, eglCtx);
            this._layerView = new SDLayerSurfaceView(MMCSDK.GetContext(), eglCtx.cameraTextureContext);
        }
        else
        {
            this._layerView = new SDLayerSurfaceView(MMCSDK.GetContext(), null);
        }
    }    
    
    private void PreconfigCameraSize(PreConfigureCameraParameter param)
    {
        // On a 4:3 screen the preview uses the recording size directly; otherwise a tall size is
        // searched for.
        if (DeviceUtils.DetectScreenRatio() == ScreenRatio.Ratio4to3)
        {
            this._cameraPreviewSize.x = this._videoSize.x;
            this._cameraPreviewSize.y = this._videoSize.y;
        }
        else
        {
            // Default used when the camera reports no sizes or none of the candidates below.
            this._cameraPreviewSize.x = 480;
            this._cameraPreviewSize.y = 640;
            
            // Candidates are tried from smallest to largest and the first supported one wins. For
            // example, with 960x544 and 1280x720 supported, 544x960 is chosen and 720p is never
            // reached.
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
        
        // As with the recording size, the camera gets the long side as width, for example 960x544.
        param.configuration.width = this._cameraPreviewSize.y;
        param.configuration.height = this._cameraPreviewSize.x;
    }

    private static boolean IsSupportedInPreviewSizeList(Point size, List<Camera.Size> sizes)
    {
        // Camera sizes are landscape, so a Point(432, 768) matches a Camera.Size of 768x432.
        for (Camera.Size sz : sizes)
        {
            if (sz.width == size.y && sz.height == size.x)
                return true;
        }
        return false;
    }

    private static final String LogTag = "ShortVideoRecorder";
    /**
     * The mic is captured, played back and encoded as 44100 Hz mono everywhere in this class.
     */
    private static final int MicSampleRate = 44100;
    private static final int MicChannelNum = 1;
    /**
     * The playback output uses stream id 1 and mic input uses 0, so the two configurations passed
     * to the audio device stay apart.
     */
    private static final long MicPlaybackStreamId = 1;
    /**
     * writeByte keeps only the low 8 bits of these chars, and Read casts the byte back, so the
     * types must stay single-byte values.
     */
    private static final char RecordType_Video = 'V';
    private static final char RecordType_Audio = 'A';
    
    /**
     * The recording file is a sequence of records: type, timestamp (ms), width or sample rate,
     * height or channel count, picture format, length, data.
     */
    private static class Record
    {
        char type;
        long timestamp;
        int width;
        int height;
        int format;
        byte[] data;
        
        /** Null at the end of the file. */
        static Record Read(DataInputStream input) throws IOException
        {
            // Fields are read in exactly the order WriteRecord writes them.
            Record record = new Record();
            try
            {
                // An end of file here means a clean end between records.
                record.type = (char)input.readByte();
            }
            catch (EOFException ex)
            {
                // An end of file inside a record is not caught here; it reaches the caller as an
                // IOException.
                return null;
            }
            record.timestamp = input.readLong();
            record.width = input.readInt();
            record.height = input.readInt();
            record.format = input.readInt();
            // The length field sizes the array; the payload is then read in full.
            record.data = new byte[input.readInt()];
            input.readFully(record.data);
            return record;
        }
        
        StreamData.PictureDescription Picture()
        {
            StreamData.PictureDescription desc = new StreamData.PictureDescription();
            desc.width = this.width;
            desc.height = this.height;
            // format holds an enum ordinal, so reordering PictureDescription.Format would misread
            // existing files. Only video records are passed here.
            desc.fmt = StreamData.PictureDescription.Format.values()[this.format];
            return desc;
        }
    }
    
    private void WriteRecord(char type, long timestamp, int width, int height, int format, byte[] data, int offset, int length)
    {
        // Camera and mic threads both call this, so the lock keeps each record's fields contiguous
        // and ordered against open and close.
        synchronized (this._recordingLock)
        {
            // Before StartRecordingInternally and after StopRecordingInternally, records are
            // dropped.
            if (this._recordingStream == null)
                return;
            try
            {
                // Field order must match Record.Read; audio records use width for sample rate and
                // height for channel count.
                this._recordingStream.writeByte(type);
                this._recordingStream.writeLong(timestamp);
                this._recordingStream.writeInt(width);
                this._recordingStream.writeInt(height);
                this._recordingStream.writeInt(format);
                this._recordingStream.writeInt(length);
                this._recordingStream.write(data, offset, length);
            }
            catch (IOException ex)
            {
                Log.e(LogTag, "write recording ex: " + ex.getMessage());
            }
        }
    }
    
    private SDAudio GetAudioDevice()
    {
        // The device and both mic stream objects are created once and reused by later recordings
        // and playbacks.
        if (this._audioDevice == null)
        {
            SDAudio.CreationParam param = new SDAudio.CreationParam();
            param.purpose = SDAudio.CreationParam.Purpose.Music;
            this._audioDevice = (SDAudio)StreamDeviceFactory.CreateDevice("sdaudio", param, this);
            this._micConsumer = new MicStreamConsumer(new StreamPortDescription(InterfaceType.PushConsumer, DataType.Buffer, DataTransferWay.Copy));
            this._micPlaybackProvider = new MicPlaybackProvider(new StreamPortDescription(InterfaceType.PullProvider, DataType.Buffer, DataTransferWay.Copy));
        }
        // Enabled on every call, since earlier use may have left it disabled.
        this._audioDevice.EnableDevice(true, null);
        return this._audioDevice;
    }
    
    private static StreamBase PortStream(StreamDeviceBase device, int purpose)
    {
        // Returns the first port with that purpose, or null if the device has none.
        for (StreamPortDescription desc : device.QueryPortDescription())
        {
            if (desc.purpose == purpose)
                return device.GetStreamPort(desc.portId).GetStream();
        }
        return null;
    }
    
    private SDAudio.AudioConfig MicAudioConfig(long streamid)
    {
        SDAudio.AudioConfig config = new SDAudio.AudioConfig();
        // Stream id 0 configures mic input and MicPlaybackStreamId configures playback output.
        config.streamid = streamid;
        config.sampleRate = MicSampleRate;
        config.channelNum = MicChannelNum;
        return config;
    }

    private boolean StartRecordingInternally(boolean toMuteMic)
    {
        try
        {
            // Assigned under the lock so WriteRecord sees either null or a fully built stream.
            synchronized (this._recordingLock)
            {
                this._recordingStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this._tempRecordingFile)));
            }
        }
        catch (IOException ex)
        {
            Log.e(LogTag, "open recording ex: " + ex.getMessage());
            return false;
        }
        if (!toMuteMic)
        {
            // The mic is hooked only when EnableInput returns 0.
            SDAudio audio = this.GetAudioDevice();
            // without a microphone the video is recorded alone
            if (audio.ControlDevice(SDAudio.CtrlCmd_EnableInput, this.MicAudioConfig(0)) == 0)
                ((StreamPushProvider)PortStream(audio, SDAudio.StreamPortPurpose_Input)).ConnectConsumer(this._micConsumer, null);
        }
        return true;
    }

    private void StopRecordingInternally()
    {
        // Mic input is disabled before the stream is closed; the lock and null check drop anything
        // still pushed.
        if (this._audioDevice != null)
            this._audioDevice.ControlDevice(SDAudio.CtrlCmd_DisableInput, null);
        // Closing flushes the buffered writer, so the file is complete only after this block.
        synchronized (this._recordingLock)
        {
            try
            {
                // Only reached after a successful StartRecordingInternally, so the stream is set
                // here.
                this._recordingStream.close();
            }
            catch (IOException ex)
            {
                Log.e(LogTag, "close recording ex: " + ex.getMessage());
            }
            this._recordingStream = null;
        }
        // Pre-increment, so the listener gets 1 for the first recording and counts up from there.
        this._listener.onShortVideoRecorderRecordingStopped(++this._recordedCount);
    }
    
    /**
     * Plays the recorded frames at their recorded pace on a worker thread, the recorded mic sound
     * through the audio device and the music through a MediaPlayer.
     */
    private boolean StartPlaybackInternally(String mp3filename, boolean playMicPhoneInputSound, float mp3Volume, float micPhoneVolume)
    {
        // a playback that runs is stopped before the new one starts
        if (this._state == State.Playback)
            this.StopPlaybackInternally();
        // The file is opened before any player or device starts, so a missing file fails before
        // anything plays.
        try
        {
            final DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(this._tempRecordingFile)));
            this._micPhoneVolume = micPhoneVolume;
            // Without a music file no MediaPlayer is created, and StopPlaybackInternally skips it.
            if (mp3filename != null)
            {
                this._musicPlayer = new MediaPlayer();
                this._musicPlayer.setDataSource(mp3filename);
                this._musicPlayer.setVolume(mp3Volume, mp3Volume);
                this._musicPlayer.prepare();
                this._musicPlayer.start();
            }
            // Copied into a final local for the worker thread.
            final boolean playMic = playMicPhoneInputSound;
            if (playMic)
            {
                SDAudio audio = this.GetAudioDevice();
                // Clearing drops PCM left from an earlier playback before the provider is
                // connected to the device output.
                this._micPlaybackProvider.Clear();
                this._micPlaybackProvider.ConnectConsumer((StreamPullConsumer)PortStream(audio, SDAudio.StreamPortPurpose_Output), null);
                // Output is enabled after connecting, so the device's first pull already finds the
                // provider.
                audio.ControlDevice(SDAudio.CtrlCmd_EnableOutput, this.MicAudioConfig(MicPlaybackStreamId));
            }
            // Set before start so the loop's first check sees true.
            this._playbackRunning = true;
            this._playbackThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    PlaybackLoop(input, playMic);
                }
            }, "shortvideo.playback");
            this._playbackThread.start();
            return true;
        }
        catch (Exception ex)
        {
            Log.e(LogTag, "start playback ex: " + ex.getMessage());
            // Cleans up whatever had started: thread, music player and audio output.
            this.StopPlaybackInternally();
            return false;
        }
    }
    
    private void PlaybackLoop(DataInputStream input, boolean playMic)
    {
        // Pacing compares record time since the first record with wall time since this start.
        long startTime = System.currentTimeMillis();
        long firstTimestamp = -1;
        try
        {
            Record record;
            // Stops at end of file or when _playbackRunning is cleared, whichever comes first.
            while (this._playbackRunning && (record = Record.Read(input)) != null)
            {
                if (firstTimestamp < 0)
                    firstTimestamp = record.timestamp;
                // Example: first timestamp 1000 and record 1500 with 300 ms elapsed gives a 200 ms
                // sleep. A late record gives a negative wait and is used at once, not skipped.
                long wait = (record.timestamp - firstTimestamp) - (System.currentTimeMillis() - startTime);
                if (wait > 0)
                    Thread.sleep(wait);
                // Video records become Buffer frames on the playback layer; audio records are
                // queued only when mic sound was requested.
                if (record.type == RecordType_Video)
                {
                    StreamData frame = new StreamData();
                    frame.dataType = DataType.Buffer;
                    frame.transferWay = DataTransferWay.Copy;
                    frame.timestamp = record.timestamp;
                    frame.description = record.Picture();
                    frame.buffer = record.data;
                    frame.bufferLength = record.data.length;
                    this._layerView.UpdateLayer(this._playbackLayerId, frame);
                }
                else if (playMic)
                {
                    // The current volume is applied per record, so ConfigPlaybackVolumes takes
                    // effect on the next audio record.
                    this._micPlaybackProvider.Queue(ScalePCM(record.data, this._micPhoneVolume));
                }
            }
        }
        catch (InterruptedException ex)
        {
            // stopped
        }
        catch (IOException ex)
        {
            Log.e(LogTag, "playback ex: " + ex.getMessage());
        }
        // The file is closed however the loop ended.
        try
        {
            input.close();
        }
        catch (IOException ex)
        {
        }
    }
    
    private void StopPlaybackInternally()
    {
        // Cleared before the interrupt, so a loop between sleeps also exits at its next check.
        this._playbackRunning = false;
        if (this._playbackThread != null)
        {
            // The interrupt wakes a sleep in PlaybackLoop, and join waits so no frame or PCM
            // arrives after this returns.
            this._playbackThread.interrupt();
            try
            {
                this._playbackThread.join();
            }
            catch (InterruptedException ex)
            {
            }
            this._playbackThread = null;
        }
        if (this._musicPlayer != null)
        {
            // The player is released, not paused, so a new playback creates a fresh one.
            this._musicPlayer.release();
            this._musicPlayer = null;
        }
        // Runs even when mic playback was not requested; the stream id selects the playback
        // output.
        if (this._audioDevice != null)
            this._audioDevice.ControlDevice(SDAudio.CtrlCmd_DisableOutput, Long.valueOf(MicPlaybackStreamId));
    }
    
    /** 16-bit little-endian samples times the volume. */
    private static byte[] ScalePCM(byte[] pcm, float volume)
    {
        // Same length as the input, so an odd trailing byte stays 0.
        byte[] scaled = new byte[pcm.length];
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.wrap(scaled).order(ByteOrder.LITTLE_ENDIAN);
        // Each sample is clamped. Example: 30000 at volume 1.5 gives 45000, which is stored as
        // 32767.
        while (in.remaining() >= 2)
            out.putShort((short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, in.getShort() * volume)));
        return scaled;
    }
    
    private boolean GenerateRecordingFilename()
    {
        try
        {
            // createTempFile makes a unique shortvideo*.rec file inside the temp folder.
            this._tempRecordingFile = File.createTempFile("shortvideo", ".rec", new File(this._tempFolder)).getAbsolutePath();
            return true;
        }
        catch (IOException ex)
        {
            Log.e(LogTag, "create recording file ex: " + ex.getMessage());
            return false;
        }
    }
    
    private void ConfigRendererLayer(int layerId)
    {
        // Only the shown layer is displayed, while other layers may still receive frames.
        this._layerView.ShowLayer(layerId);
    }
    
    private void ReportConvertProgress(final float progress)
    {
        // Progress runs from 0 after the file is read, through per-unit fractions while encoding,
        // to 1 after muxing.
        StreamDeviceCaller.CallAsyncly(new Runnable()
        {
            @Override
            public void run()
            {
                _listener.onShortViewRecorderConvertToMp4Progress(progress);
            }
        });
    }
    
    /** Hands the encoder or decoder its next input; a negative size ends the stream. */
    private interface CodecInput
    {
        /**
         * Returns the number of bytes written into buffer.
         */
        int Fill(ByteBuffer buffer);
        /**
         * Called right after a non-negative Fill, so it must give the time of the input just
         * filled.
         */
        long TimeUs();
    }
    
    /**
     * Runs the codec over all its input and returns its output format; the output samples, with
     * their BufferInfo, go to samples, or their bytes to output when samples is null.
     */
    private static MediaFormat RunCodec(MediaCodec codec, CodecInput input, List<Object[]> samples, ByteArrayOutputStream output)
    {
        // The codec must be configured before this call, and it is released at the end, so each
        // codec serves one run.
        codec.start();
        MediaFormat format = null;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        while (true)
        {
            // Input is fed until end of stream is queued; output is drained on every pass so the
            // codec never blocks on full buffers.
            if (!inputDone)
            {
                // 10 ms timeouts let a pass move on to output when no input buffer is free.
                int index = codec.dequeueInputBuffer(10000);
                if (index >= 0)
                {
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    buffer.clear();
                    int size = input.Fill(buffer);
                    // A negative size queues an empty end-of-stream buffer at time 0.
                    inputDone = size < 0;
                    codec.queueInputBuffer(index, 0, Math.max(size, 0), inputDone ? 0 : input.TimeUs(), inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
            }
            int index = codec.dequeueOutputBuffer(info, 10000);
            // The output format appears here, and with it the codec-specific data the muxer needs.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                format = codec.getOutputFormat();
            }
            else if (index >= 0)
            {
                // Codec-config buffers are skipped because the same data travels in the output
                // format; empty buffers are skipped too.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0)
                {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    byte[] data = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(data);
                    if (samples != null)
                    {
                        MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
                        // The offset is 0 because the bytes were copied into their own array.
                        sampleInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                        samples.add(new Object[] { data, sampleInfo });
                    }
                    else
                    {
                        output.write(data, 0, data.length);
                    }
                }
                codec.releaseOutputBuffer(index, false);
                // The loop ends only when the end-of-stream flag comes out of the codec.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    break;
            }
        }
        codec.stop();
        codec.release();
        return format;
    }
    
    /**
     * The music file decoded to 16-bit PCM of the given rate and channel count, by nearest sample.
     */
    private static short[] DecodeMusic(String mp3filename, int sampleRate, int channelNum) throws IOException
    {
        // Only the first audio track is used.
        final MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(mp3filename);
        MediaFormat format = null;
        for (int i = 0; i < extractor.getTrackCount() && format == null; ++i)
        {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/"))
            {
                format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
            }
        }
        // With no audio track the music is empty and the mix is just the mic.
        if (format == null)
            return new short[0];
        MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, null, null, 0);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        MediaFormat outFormat = RunCodec(decoder, new CodecInput()
        {
            long _timeUs;
            public int Fill(ByteBuffer buffer)
            {
                // The sample time is taken before advance, so TimeUs gives this sample's time.
                _timeUs = extractor.getSampleTime();
                // readSampleData returns -1 at the end of the track, which RunCodec turns into end
                // of stream.
                int size = extractor.readSampleData(buffer, 0);
                extractor.advance();
                return size;
            }
            public long TimeUs()
            {
                return _timeUs;
            }
        }, null, pcm);
        extractor.release();
        // If the decoder reported no format, the track's format supplies rate and channel count.
        if (outFormat == null)
            outFormat = format;
        int musicRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int musicChannels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        ByteBuffer music = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Frames are counted per channel: 192000 bytes of 16-bit stereo is 48000 frames.
        int musicFrames = music.capacity() / 2 / musicChannels;
        // Example: 48000 frames at 48000 Hz into 44100 Hz mono gives 44100 samples.
        short[] out = new short[(int)((long)musicFrames * sampleRate / musicRate) * channelNum];
        for (int i = 0; i < out.length; ++i)
        {
            // Nearest earlier source frame: output sample 100 at 44100 Hz from 48000 Hz reads
            // frame 108.
            int frame = (int)((long)(i / channelNum) * musicRate / sampleRate);
            // Channel index is clamped, so mono output takes the left channel of stereo music.
            out[i] = music.getShort((frame * musicChannels + Math.min(i % channelNum, musicChannels - 1)) * 2);
        }
        return out;
    }
    
    /**
     * The recording to an MP4: frames as H.264 and, with sound, the mic's PCM and the music mixed
     * at their volumes as AAC.
     */
    private void ConvertToMp4(String recordingFile, String whereToSave, String mp3filename, boolean withSound, float mp3Volume, float micPhoneVolume)
    {
        try
        {
            // The whole recording is loaded into memory before encoding starts.
            final ArrayList<Record> frames = new ArrayList<Record>();
            ByteArrayOutputStream mic = new ByteArrayOutputStream();
            DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(recordingFile)));
            Record record;
            // Audio records are joined end to end in file order; their timestamps are not used.
            while ((record = Record.Read(input)) != null)
            {
                if (record.type == RecordType_Video)
                    frames.add(record);
                else
                    mic.write(record.data, 0, record.data.length);
            }
            input.close();
            // A recording without frames cannot size the encoder, so it fails here and is only
            // logged.
            if (frames.isEmpty())
                throw new IOException("no frame recorded");
            this.ReportConvertProgress(0.0f);
            
            // sound: mic and music mixed sample by sample
            short[] sound = new short[0];
            if (withSound)
            {
                ByteBuffer micSamples = ByteBuffer.wrap(mic.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                // Music is resampled to the mic's rate and channel count so the two can be added
                // index by index.
                short[] music = mp3filename != null ? DecodeMusic(mp3filename, MicSampleRate, MicChannelNum) : new short[0];
                // The longer of mic and music sets the length; the shorter contributes silence
                // past its end.
                sound = new short[Math.max(micSamples.capacity() / 2, music.length)];
                for (int i = 0; i < sound.length; ++i)
                {
                    // Example: music 20000 at 0.8 plus mic 20000 at 1.0 gives 36000, clamped to
                    // 32767.
                    float mixed = (i < music.length ? music[i] * mp3Volume : 0) + (i * 2 + 1 < micSamples.capacity() ? micSamples.getShort(i * 2) * micPhoneVolume : 0);
                    sound[i] = (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
                }
            }
            final short[] soundSamples = sound;
            // 1024 samples per encoder input buffer.
            final int samplesPerChunk = 1024 * MicChannelNum;
            // Rounded up: 44100 samples gives 44 chunks, the last with 68 samples.
            final int soundChunks = (soundSamples.length + samplesPerChunk - 1) / samplesPerChunk;
            // One unit per frame, per audio chunk and one for muxing. Example: 80 frames and 44
            // chunks give 125, so after frame 40 progress is 0.32.
            final float units = frames.size() + soundChunks + 1;
            
            // The encoder takes its size from the first frame, so every frame is expected to share
            // it.
            final StreamData.PictureDescription desc = frames.get(0).Picture();
            MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", desc.width, desc.height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // 1200 * 1024 bits per second.
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1200 * 1024);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 16);
            // A key frame every 2 seconds.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            MediaCodec videoEncoder = MediaCodec.createEncoderByType("video/avc");
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            ArrayList<Object[]> videoSamples = new ArrayList<Object[]>();
            // Encoded samples are collected in memory because the muxer can start only after both
            // tracks' formats are known.
            MediaFormat videoOutFormat = RunCodec(videoEncoder, new CodecInput()
            {
                int _next = 0;
                public int Fill(ByteBuffer buffer)
                {
                    // Returning -1 after the last frame signals end of stream to RunCodec.
                    if (_next >= frames.size())
                        return -1;
                    Record frame = frames.get(_next);
                    // Splits the NV21 frame into its Y plane and interleaved chroma plane.
                    byte[][] planes = StreamUtils.SplitNV21Planes(frame.data, frame.Picture());
                    // the encoder takes NV12: U before V
                    for (int i = 0; i + 1 < planes[1].length; i += 2)
                    {
                        // Example: chroma bytes V0 U0 V1 U1 become U0 V0 U1 V1.
                        byte v = planes[1][i];
                        planes[1][i] = planes[1][i + 1];
                        planes[1][i + 1] = v;
                    }
                    buffer.put(planes[0]);
                    buffer.put(planes[1]);
                    // Progress counts frames as units, and the increment also moves _next to the
                    // following frame.
                    ReportConvertProgress(++_next / units);
                    return planes[0].length + planes[1].length;
                }
                public long TimeUs()
                {
                    // Times are relative to the first frame, converted from ms to µs: 1062 ms
                    // against 1000 ms gives 62000.
                    return (frames.get(_next - 1).timestamp - frames.get(0).timestamp) * 1000;
                }
            }, videoSamples, null);
            
            ArrayList<Object[]> audioSamples = new ArrayList<Object[]>();
            MediaFormat audioOutFormat = null;
            // With no sound, or with sound that is empty, no audio encoder runs and the MP4 gets
            // no audio track.
            if (soundChunks > 0)
            {
                MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", MicSampleRate, MicChannelNum);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                MediaCodec audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioOutFormat = RunCodec(audioEncoder, new CodecInput()
                {
                    int _next = 0;
                    public int Fill(ByteBuffer buffer)
                    {
                        if (_next >= soundChunks)
                            return -1;
                        // The last chunk may be short; count covers only the remaining samples.
                        int count = Math.min(samplesPerChunk, soundSamples.length - _next * samplesPerChunk);
                        // The short view starts at position 0 after clear, and the byte size is
                        // returned explicitly since the buffer's own position does not move.
                        buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(soundSamples, _next * samplesPerChunk, count);
                        // Audio units follow the frame units in the same progress scale.
                        ReportConvertProgress((frames.size() + ++_next) / units);
                        return count * 2;
                    }
                    public long TimeUs()
                    {
                        // Start sample over the rate: chunk 2 begins at 1024 * 1000000 / 44100 =
                        // 23219 µs.
                        return (long)(_next - 1) * samplesPerChunk / MicChannelNum * 1000000L / MicSampleRate;
                    }
                }, audioSamples, null);
            }
            
            // The muxer overwrites or creates whereToSave.
            MediaMuxer muxer = new MediaMuxer(whereToSave, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The encoder's output format carries codec-specific data; the input format is only a
            // fallback.
            int videoTrack = muxer.addTrack(videoOutFormat != null ? videoOutFormat : videoFormat);
            // Tracks must be added before start.
            int audioTrack = audioOutFormat != null ? muxer.addTrack(audioOutFormat) : -1;
            muxer.start();
            // All video samples are written, then all audio; each sample carries its own
            // presentation time.
            for (Object[] sample : videoSamples)
                muxer.writeSampleData(videoTrack, ByteBuffer.wrap((byte[])sample[0]), (MediaCodec.BufferInfo)sample[1]);
            for (Object[] sample : audioSamples)
                muxer.writeSampleData(audioTrack, ByteBuffer.wrap((byte[])sample[0]), (MediaCodec.BufferInfo)sample[1]);
            muxer.stop();
            muxer.release();
            // Reported only after the muxer has finished the file.
            this.ReportConvertProgress(1.0f);
        }
        catch (Exception ex)
        {
            Log.e(LogTag, "convert to mp4 ex: " + ex.getMessage());
        }
    }

    private static final int LayerID_Preview = 1;
    private static final int LayerID_Playback = 2;
    
    /**
     * Receives every camera frame; what it does depends on beauty mode and on _state.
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
            // Beauty mode takes only external OES textures and draws the shader's output, never
            // the raw camera frame.
            if (ShortVideoRecorderImpl.this._beautyLevel != BeautyLevel.None)
            {
                if (data.dataType != DataType.Texture || data.textureTarget != GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
                    return;
                    
                // Frames after CloseCamera or during playback are dropped.
                if (ShortVideoRecorderImpl.this._state != State.Previewing && ShortVideoRecorderImpl.this._state != State.Recording)
                    return;
                
                if (ShortVideoRecorderImpl.this._shader != null)
                {
                    // With no output from the shader, nothing is drawn for this frame.
                    StreamData output = ShortVideoRecorderImpl.this._shader.ProcessCameraTexture(data, ShortVideoRecorderImpl.this._cameraBeautyEnabled);
                    if (output != null)
                    {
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
                // Buffer mode takes only non-empty NV21 buffers.
                if (data.dataType != DataType.Buffer || data.bufferLength <= 0)
                    return;
                
                if (ShortVideoRecorderImpl.this._state != State.Previewing && ShortVideoRecorderImpl.this._state != State.Recording)
                    return;
                
                // The same buffer is shown in preview and, while recording, copied into the file.
                ShortVideoRecorderImpl.this._layerView.UpdateLayer(ShortVideoRecorderImpl.this._previewLayerId, data);
                if (ShortVideoRecorderImpl.this._state == State.Recording)
                {
                    StreamData.PictureDescription desc = (StreamData.PictureDescription)data.description;
                    // The enum ordinal is stored as the format; Record.Picture maps it back.
                    ShortVideoRecorderImpl.this.WriteRecord(RecordType_Video, data.timestamp, desc.width, desc.height, desc.fmt.ordinal(), data.buffer, data.bufferOffset, data.bufferLength);
                }
            }
        }
    }
    
    /**
     * Receives the mic's PCM and appends it to the recording.
     */
    private class MicStreamConsumer extends StreamPushConsumer
    {
        public MicStreamConsumer(StreamPortDescription description)
        {
            super(description);
        }
        
        @Override
        protected void onPushDataFromProvider(StreamPushProvider provider, long stmId, StreamData data)
        {
            // Records are written only while WriteRecord finds an open stream; otherwise they are
            // dropped.
            StreamData.PCMDescription desc = (StreamData.PCMDescription)data.description;
            // The sample rate and channel count go into the width and height slots, and format is
            // 0.
            ShortVideoRecorderImpl.this.WriteRecord(RecordType_Audio, data.timestamp, desc.sampleRate, desc.channelNum, 0, data.buffer, data.bufferOffset, data.bufferLength);
        }
    }
    
    /**
     * Gives the audio device's output the recorded mic PCM that playback queues.
     */
    private class MicPlaybackProvider extends StreamPullProvider
    {
        /**
         * Queued PCM arrays, filled by the playback thread and drained by the audio device's
         * pulls.
         */
        private ArrayDeque<byte[]> _pcm = new ArrayDeque<byte[]>();
        /**
         * Bytes of the head array already handed out.
         */
        private int _headOffset;
        
        public MicPlaybackProvider(StreamPortDescription description)
        {
            super(description);
        }
        
        /**
         * Synchronized with the pull, which runs on the audio device's thread.
         */
        public synchronized void Queue(byte[] pcm)
        {
            this._pcm.add(pcm);
        }
        
        /**
         * Resets the offset too, so the next head array is read from its start.
         */
        public synchronized void Clear()
        {
            this._pcm.clear();
            this._headOffset = 0;
        }
        
        @Override
        protected synchronized int onPullDataFromConsumer(StreamPullConsumer consumer, long stmId, StreamData stmData)
        {
            // Copies across as many queued arrays as the request needs. Example: 4096 requested,
            // 2000 left in the head and 3000 in the next gives 2000 plus 2096.
            int copied = 0;
            while (copied < stmData.bufferLength && !this._pcm.isEmpty())
            {
                byte[] head = this._pcm.peek();
                // Takes whatever is smaller: the rest of the head or the room left in the request.
                int count = Math.min(head.length - this._headOffset, stmData.bufferLength - copied);
                System.arraycopy(head, this._headOffset, stmData.buffer, stmData.bufferOffset + copied, count);
                copied += count;
                this._headOffset += count;
                // A fully used head is removed and the next array starts at offset 0.
                if (this._headOffset == head.length)
                {
                    this._pcm.poll();
                    this._headOffset = 0;
                }
            }
            // Fewer bytes than requested are returned when the queue runs dry.
            return copied;
        }
    }

    /**
     * The camera device reports its events here, and so does the audio device, which was created
     * with this listener.
     */
    @Override
    public void onStreamDeviceEvent(StreamDeviceBase device, int event, Object param)
    {
        // An error needs no handling here.
        if (event == SDCamera.ListenerEvt_Error)
            return;
        if (event == SDCamera.ListenerEvt_Opened)
        {
            // Unblocks StartRecording, which refuses to run while this flag is false.
            this._cameraOpened = true;
            // The listener gets the id of the camera for the configured facing.
            this._listener.onShortVideoRecorderCameraOpened(CameraUtils.FindCameraIdByFacingType(this._cameraConfiguration.facing));
            return;
        }
        
        if (event == SDCamera.ListenerEvt_PreConfigureCamera)
        {
            PreConfigureCameraParameter configParam = (PreConfigureCameraParameter)param;
            // Sets the preview size in the camera's configuration before the camera starts.
            this.PreconfigCameraSize(configParam);
        }
        else if (event == SDCamera.ListenerEvt_TextureThreadStart)
        {
            // Shader setup runs on the texture thread, only in beauty mode.
            if (this._beautyLevel != BeautyLevel.None)
            {
                synchronized(this._shaderLock)
                {
                    if (this._shader != null)
                        this._shader.Setup(this._videoSize, this._beautyLevel);
                }
            }
        }
        else if (event == SDCamera.ListenerEvt_TextureThreadStop && this._beautyLevel != BeautyLevel.None)
        {
            // The shader's GL resources are released on the same texture thread that set them up.
            synchronized(this._shaderLock)
            {
                if (this._shader != null)
                    this._shader.Release();
            }
        }
    }

}
