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
 * Wraps two capture paths, chosen once in init and fixed for the instance: 1 shows a
 * CameraSurfaceView, 4 shows a MediaView driven through MediaSdk. After init mType_new is only
 * ever 1 or 4, so mCameraSurfaceView is set exactly on path 1 and mMediaView exactly on path 4,
 * which lets the dispatching methods dereference them without null checks.
 */
public class MediaViewWrapper extends FrameLayout {

    private int mType_new = 4; // 1:GPU加速方式 4:CPU加速方式
    private MediaView mMediaView;
    private CameraSurfaceView mCameraSurfaceView;
    /**
     * Static, so it remembers only the path of the most recently constructed wrapper, and is
     * reachable without an instance.
     */
    private static int type_temp = -1; //记录之前用的哪种推流方式 用于Force Close推流使用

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
        if (type_temp != -1) {
            if (type_temp == 1) {
                CameraController.getInstance().release();
            } else if (type_temp == 4) {
                MediaSdk.setCameraEnabled(false);
            }
        }
        type_temp = -1;
    }

    /**
     * Unlike assertCameraClose this leaves type_temp set, so a later assertCameraClose will
     * release again.
     */
    public void CameraClose() {
        if (mType_new == 1) {
            CameraController.getInstance().release();
        } else if (mType_new == 4) {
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
        // Config value 2 selects path 1 and value 1 selects path 4; any other value keeps the
        // default of 4.
        int type = AVMediaConfig.GetInstance().GetEncode_PhysicsCalc();
        if (2 == type) {
            mType_new = 1; //硬编
        } else if (1 == type) {
            mType_new = 4; //软编
        }

        int useCPU = MediaSdk.checkUseCPU(); //返回2时只能软编
        Log.i("liberty", "========Encode_PhsicsCalc=" + type + " checkUseCPU=" + useCPU);
        // A checkUseCPU result of 2 overrides a path-1 choice from the config.
        if (2 == useCPU && 1 == mType_new) {
            mType_new = 4;
        }

        type_temp = mType_new;
        if (1 == mType_new) {
            mCameraSurfaceView = new CameraSurfaceView(context, 0, 0);
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(mCameraSurfaceView, lp);
        } else if (4 == mType_new) {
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
            // Path 4 opens the SDK here with an empty url and videoId 0, with push recording off;
            // open() later only supplies the url and turns recording on.
            MediaSdk.open(mType_new, "", "", 0,0);
            MediaSdk.setPushRecord(false);
        }
    }

    public void setRecording(boolean recording) {
        Log.i("liberty", "CameraViewWrapper.setRecording recording=" + recording);
        if (mType_new == 1) {
            mCameraSurfaceView.setRecording(recording);
        } else if (mType_new == 4) {
            MediaSdk.setPushRecord(recording);
        }
    }

    public boolean getRecording() {
        boolean res = false;
        if (mType_new == 1) {
            res = mCameraSurfaceView.getRecording();
        } else if (mType_new == 4) {
            res = MediaSdk.getPushRecord();
        }
        Log.i("liberty", "CameraViewWrapper.getRecording return=" + res);
        return res;
    }

    public void setBeautyFilter(boolean beautyFilter) {
        if (mType_new == 1) {
            Log.i("liberty", "CameraViewWrapper.setBeautyFilter beautyFilter=" + beautyFilter + " PushType=Push");
            mCameraSurfaceView.setBeautify(beautyFilter);
        } else if (mType_new == 4) {
            Log.i("liberty", "CameraViewWrapper.setBeautyFilter beautyFilter=" + beautyFilter + " PushType=PushNew");
            MediaSdk.setBeautify(beautyFilter);
        }
    }

    public boolean getBeautyFilter() {
        boolean res = false;
        if (mType_new == 1) {
            res = mCameraSurfaceView.getBeautify();
        } else if (mType_new == 4) {
            res = MediaSdk.getBeautify();
        }
        Log.i("liberty", "CameraViewWrapper.getBeautyFilter return=" + res);
        return res;
    }

    public Bitmap snapshot() {
        // Returns null when the view for the current path is absent.
        if (mType_new == 4 && mMediaView != null) {
            return mMediaView.snapshot();
        } else if (mType_new == 1 && mCameraSurfaceView != null) {
            return mCameraSurfaceView.snapshot();
        }
        return null;
    }


    public boolean hasCameraFront() {
        boolean res = false;
        if (mType_new == 1) {
            res = mCameraSurfaceView.hasFront();
        } else if (mType_new == 4) {
            res = MediaSdk.hasCameraFront();
        }
        Log.i("liberty", "CameraViewWrapper.hasCameraFront return=" + res);
        return res;
    }

    public boolean setCameraFront(boolean front) {
        Log.i("liberty", "CameraViewWrapper.setCameraFront front=" + front);
        if (mType_new == 1) {
            return mCameraSurfaceView.setFront(front);
        } else if (mType_new == 4) {
            return MediaSdk.setCameraFront(front);
        }
        return false;
    }

    public boolean getCameraFront() {
        Log.i("liberty", "CameraViewWrapper.getCameraFront");
        if (mType_new == 1) {
            return mCameraSurfaceView.getFront();
        } else if (mType_new == 4) {
            return MediaSdk.getCameraFront();
        }
        return false;
    }

    public boolean getCameraLight() {
        boolean res = false;
        if (mType_new == 1) {
            res = mCameraSurfaceView.getLight();
        } else if (mType_new == 4) {
            res = MediaCamera.getInstance().getLight();
        }
        Log.i("liberty", "CameraViewWrapper.getCameraLight return: " + res);
        return res;
    }

    public void setCameraLight(boolean on) {
        Log.i("liberty", "CameraViewWrapper.setCameraLight: " + on);
        if (mType_new == 1) {
            mCameraSurfaceView.setLight(on);
        } else if (mType_new == 4) {
            MediaCamera.getInstance().setLight(on);
        }
    }

    /**
     * Only path 1 applies the ratio; on path 4 this just logs.
     */
    public void setAspectRatio(int width, int height) {
        Log.i("liberty", "CameraViewWrapper.setAspectRatio " + width + "x" + height);
        if (mType_new == 1) {
            mCameraSurfaceView.setAspectRatio(width, height);
        }
    }

    public void onResume() {
        Log.i("liberty", "CameraViewWrapper.onResume");
        if (mType_new == 1) {
            mCameraSurfaceView.onResume();
        } else if (mType_new == 4) {
            MediaSdk.setCameraEnabled(true);
        }
    }

    public void onPause() {
        Log.i("liberty", "CameraViewWrapper.onPause");
        if (mType_new == 1) {
            mCameraSurfaceView.onPause();
        } else if (mType_new == 4) {
            MediaSdk.setCameraEnabled(false);
        }
    }

    /**
     * Path 4 has nothing to tear down here; its camera is turned off through onPause or
     * CameraClose.
     */
    public void onDestroy() {
        Log.i("liberty", "CameraViewWrapper.onDestroy");
        if (mType_new == 1) {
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
        final int type = mType_new;
        Log.i("liberty", "CameraViewWrapper.open use " + (mType_new == 1 ? "gpu" : "cpu") + ", url=" + url + ", videoId=" + videoId);
        if (type == 1) {
            // On path 1 the SDK is opened only now, with the real url and video id.
            MediaSdk.open(mType_new,url,background, videoId,0);
        } else if (type == 4) {
            MediaSdk.setOpenUrlAndVideoId(url,background, videoId);
            MediaSdk.setPushRecord(true);
        }
    }

    public void close(final String url) {
        Log.i("liberty", "CameraViewWrapper.close url=" + url);
        if (mType_new == 1) {
            MediaSdk.close(url);
        } else if (mType_new == 4) {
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
