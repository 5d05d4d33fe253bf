package com.brarario.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.me.relex.camerafilter.camera.CameraController;
import com.me.relex.camerafilter.widget.CameraSurfaceView;
import com.me.relex.config.AVMediaConfig;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Wraps two capture paths, chosen once in init and fixed for the instance: OpenTypePush shows a
 * CameraSurfaceView, OpenTypePushNew shows a MediaView driven through MediaSdk. After init
 * mOpenType is only ever one of these two, so mCameraSurfaceView is set exactly on the first path
 * and mMediaView exactly on the second, which lets the dispatching methods dereference them
 * without null checks.
 */
public class MediaViewWrapper extends FrameLayout {

    private int mOpenType = MediaSdk.OpenTypePushNew; // 1:GPU加速方式 4:CPU加速方式
    private MediaView mMediaView;
    private CameraSurfaceView mCameraSurfaceView;
    /**
     * Static, so it remembers only the path of the most recently constructed wrapper, and is
     * reachable without an instance.
     */
    private static int gLastOpenType = -1; //记录之前用的哪种推流方式 用于Force Close推流使用

    private static int getCpuCores() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by one or more digits
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null when the directory is missing or unreadable; the resulting
            // NullPointerException lands in the catch and yields the fallback of 2.
            Log.i("liberty", "getCpuCores : " + files.length);

            //Return the number of cores (virtual CPU devices)
            return files.length;

        } catch (Exception e) {
            Log.e("liberty", "getCpuCores failed : " + e.toString());
            //Default to return 2 cores
            return 2;
        }
    }

    /**
     * Releases the camera of the last constructed wrapper, then resets to -1 so repeated calls do
     * nothing until another wrapper is built.
     */
    public static void assertCameraClose() {
        if (gLastOpenType != -1) {
            if (gLastOpenType == MediaSdk.OpenTypePush) {
                CameraController.getInstance().release();
            } else if (gLastOpenType == MediaSdk.OpenTypePushNew) {
                MediaSdk.setCameraEnabled(false);
            }
        }
        gLastOpenType = -1;
    }

    /**
     * Unlike assertCameraClose this leaves gLastOpenType set, so a later assertCameraClose will
     * release again.
     */
    public void CameraClose() {
        if (mOpenType == MediaSdk.OpenTypePush) {
            CameraController.getInstance().release();
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            MediaSdk.setCameraEnabled(false);
        }
    }

    public MediaViewWrapper(Context context) {
        super(context);
        init(context);
    }

    public MediaViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // GPU selects OpenTypePush and CPU selects OpenTypePushNew; any other value keeps the
        // default of OpenTypePushNew.
        int type = AVMediaConfig.GetInstance().GetEncode_PhysicsCalc();
        if (AVMediaConfig.Encode_PhysicsCalc_GPU == type) {
            mOpenType = MediaSdk.OpenTypePush; //硬编
        } else if (AVMediaConfig.Encode_PhysicsCalc_CPU == type) {
            mOpenType = MediaSdk.OpenTypePushNew; //软编
        }

        int useCPU = MediaSdk.checkUseCPU(); //返回2时只能软编
        Log.i("liberty", "========Encode_PhsicsCalc=" + type + " checkUseCPU=" + useCPU);
        // A checkUseCPU result of 2 overrides a GPU choice from the config.
        if (2 == useCPU && MediaSdk.OpenTypePush == mOpenType) {
            mOpenType = MediaSdk.OpenTypePushNew;
        }

        gLastOpenType = mOpenType;
        if (MediaSdk.OpenTypePush == mOpenType) {
            mCameraSurfaceView = new CameraSurfaceView(context, 0, 0);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(mCameraSurfaceView, lp);
        } else if (MediaSdk.OpenTypePushNew == mOpenType) {
            //根据CPU核心数设置不同的摄像头分辨率
            if (getCpuCores() <= 2) {
                MediaCamera.setPreferedSize(240, 320);
            } else {
                MediaCamera.setPreferedSize(480, 640);
            }
            mMediaView = new MediaView(context);
            mMediaView.bind(0);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(mMediaView, lp);
            // The CPU path opens the SDK here with an empty url and videoId 0, with push recording
            // off; open() later only supplies the url and turns recording on.
            MediaSdk.open(mOpenType, "", "", 0,0);
            MediaSdk.setPushRecord(false);
        }
    }

    public void setRecording(boolean recording) {
        Log.i("liberty", "CameraViewWrapper.setRecording recording=" + recording);
        if (mOpenType == MediaSdk.OpenTypePush) {
            mCameraSurfaceView.setRecording(recording);
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            MediaSdk.setPushRecord(recording);
        }
    }

    public boolean getRecording() {
        boolean res = false;
        if (mOpenType == MediaSdk.OpenTypePush) {
            res = mCameraSurfaceView.getRecording();
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            res = MediaSdk.getPushRecord();
        }
        Log.i("liberty", "CameraViewWrapper.getRecording return=" + res);
        return res;
    }

    public void setBeautyFilter(boolean beautyFilter) {
        if (mOpenType == MediaSdk.OpenTypePush) {
            Log.i("liberty", "CameraViewWrapper.setBeautyFilter beautyFilter=" + beautyFilter + " PushType=Push");
            mCameraSurfaceView.setBeautify(beautyFilter);
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            Log.i("liberty", "CameraViewWrapper.setBeautyFilter beautyFilter=" + beautyFilter + " PushType=PushNew");
            MediaSdk.setBeautify(beautyFilter);
        }
    }

    public boolean getBeautyFilter() {
        boolean res = false;
        if (mOpenType == MediaSdk.OpenTypePush) {
            res = mCameraSurfaceView.getBeautify();
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            res = MediaSdk.getBeautify();
        }
        Log.i("liberty", "CameraViewWrapper.getBeautyFilter return=" + res);
        return res;
    }

    public Bitmap snapshot() {
        // Returns null when the view for the current path is absent.
        if (mOpenType == MediaSdk.OpenTypePushNew && mMediaView != null) {
            return mMediaView.snapshot();
        } else if (mOpenType == MediaSdk.OpenTypePush && mCameraSurfaceView != null) {
            return mCameraSurfaceView.snapshot();
        }
        return null;
    }


    public boolean hasCameraFront() {
        boolean res = false;
        if (mOpenType == MediaSdk.OpenTypePush) {
            res = mCameraSurfaceView.hasFront();
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            res = MediaSdk.hasCameraFront();
        }
        Log.i("liberty", "CameraViewWrapper.hasCameraFront return=" + res);
        return res;
    }

    public boolean setCameraFront(boolean front) {
        Log.i("liberty", "CameraViewWrapper.setCameraFront front=" + front);
        if (mOpenType == MediaSdk.OpenTypePush) {
            return mCameraSurfaceView.setFront(front);
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            return MediaSdk.setCameraFront(front);
        }
        return false;
    }

    public boolean getCameraFront() {
        Log.i("liberty", "CameraViewWrapper.getCameraFront");
        if (mOpenType == MediaSdk.OpenTypePush) {
            return mCameraSurfaceView.getFront();
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            return MediaSdk.getCameraFront();
        }
        return false;
    }

    public boolean getCameraLight() {
        boolean res = false;
        if (mOpenType == MediaSdk.OpenTypePush) {
            res = mCameraSurfaceView.getLight();
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            res = MediaCamera.getInstance().getLight();
        }
        Log.i("liberty", "CameraViewWrapper.getCameraLight return: " + res);
        return res;
    }

    public void setCameraLight(boolean on) {
        Log.i("liberty", "CameraViewWrapper.setCameraLight: " + on);
        if (mOpenType == MediaSdk.OpenTypePush) {
            mCameraSurfaceView.setLight(on);
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            MediaCamera.getInstance().setLight(on);
        }
    }

    /**
     * Only the GPU path applies the ratio; on the CPU path this just logs.
     */
    public void setAspectRatio(int width, int height) {
        Log.i("liberty", "CameraViewWrapper.setAspectRatio " + width + "x" + height);
        if (mOpenType == MediaSdk.OpenTypePush) {
            mCameraSurfaceView.setAspectRatio(width, height);
        }
    }

    public void onResume() {
        Log.i("liberty", "CameraViewWrapper.onResume");
        if (mOpenType == MediaSdk.OpenTypePush) {
            mCameraSurfaceView.onResume();
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            MediaSdk.setCameraEnabled(true);
        }
    }

    public void onPause() {
        Log.i("liberty", "CameraViewWrapper.onPause");
        if (mOpenType == MediaSdk.OpenTypePush) {
            mCameraSurfaceView.onPause();
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            MediaSdk.setCameraEnabled(false);
        }
    }

    /**
     * The CPU path has nothing to tear down here; its camera is turned off through onPause or
     * CameraClose.
     */
    public void onDestroy() {
        Log.i("liberty", "CameraViewWrapper.onDestroy");
        if (mOpenType == MediaSdk.OpenTypePush) {
            mCameraSurfaceView.onDestroy();
        }
    }

    /**
     * Forwarded to MediaSdk on both paths.
     */
    public void pushResume() {
        Log.i("liberty", "CameraViewWrapper.pushResume");
        MediaSdk.pushResume();
    }

    public void pushPause() {
        Log.i("liberty", "CameraViewWrapper.pushPause");
        MediaSdk.pushPause();
    }

    public void setListener(MediaListener listener) {
        Log.i("liberty", "CameraViewWrapper.setListener listener=" + listener);
        MediaSdk.setListener(listener);
    }

    public void open(final String url,final String background,final int videoId) {
        Log.i("liberty", "CameraViewWrapper.open use " + (mOpenType == MediaSdk.OpenTypePush ? "gpu" : "cpu") + ", url=" + url + ", videoId=" + videoId);
        if (mOpenType == MediaSdk.OpenTypePush) {
            // On the GPU path the SDK is opened only now, with the real url and video id.
            MediaSdk.open(mOpenType,url,background, videoId,0);
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            MediaSdk.setOpenUrlAndVideoId(url,background, videoId);
            MediaSdk.setPushRecord(true);
        }
    }

    public void close(final String url) {
        Log.i("liberty", "CameraViewWrapper.close url=" + url);
        if (mOpenType == MediaSdk.OpenTypePush) {
            MediaSdk.close(url);
        } else if (mOpenType == MediaSdk.OpenTypePushNew) {
            // Push recording is switched off before the SDK closes, mirroring open() turning it
            // on.
            MediaSdk.setPushRecord(false);
            MediaSdk.close(url);
        }
    }

    public void setMicMute(boolean mute) {
        Log.i("liberty", "CameraViewWrapper.setMicMute mute=" + mute);
        MediaSdk.setMicMute(mute);
    }
}
