/*
 * Picks one of two frame sources for the engine's recorder when bound into a parent layout, and
 * tears it down again on unbind. The GPU choice depends on the open type and on the matching snap
 * or pushext GPU switch. The CPU choice starts MediaCamera with this object as listener, so camera
 * frames arrive in onCameraData and are forwarded raw.
 */
package com.brarario.android.media;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.me.relex.camerafilter.widget.CameraSurfaceView;

/**
 * Feeds the engine's short-video recorder. With GPU for the open mode the frames come encoded
 * from a recording CameraSurfaceView, otherwise raw from MediaCamera.
 */
public class MediaVideoRecorder implements MediaCamera.MediaCameraListener
{
    private static MediaVideoRecorder gRecorder = null;

    public static MediaVideoRecorder getInstance()
    {
        if (gRecorder == null)
            gRecorder = new MediaVideoRecorder();
        return gRecorder;
    }

    private View mPreview;
    private CameraSurfaceView mCameraSurfaceView;

    private MediaVideoRecorder()
    {
    }

    public void bind(FrameLayout parentView)
    {
        int type = MediaSdk.type();
        // Only snap and pushext opens can take the GPU path; every other open type uses the CPU
        // path.
        boolean useGpu = (type == MediaSdk.OpenTypeSnap && MediaSdk.snapGetUseGpu())
                || (type == MediaSdk.OpenTypePushext && MediaSdk.pushextGetUseGpu());
        Log.i(MediaSdk.TAG, "MediaVideoRecorder.bind type=" + type + ", useGpu=" + useGpu);
        if (useGpu)
        {
            mCameraSurfaceView = new CameraSurfaceView(parentView.getContext(), 0, 0);
            // onResume opens the camera and stores its preview size before setRecording builds the
            // encoder, which sizes the video from that preview. In the reverse order the size
            // would fall back to 480x640.
            mCameraSurfaceView.onResume();
            mCameraSurfaceView.setRecording(true);
            mPreview = mCameraSurfaceView;
        }
        else
        {
            MediaView mediaView = new MediaView(parentView.getContext());
            // Video id 0 is the one the engine draws into this view.
            mediaView.bind(0);
            MediaCamera.getInstance().startCamera(this);
            mPreview = mediaView;
        }
        parentView.addView(mPreview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void unbind(FrameLayout parentView)
    {
        Log.i(MediaSdk.TAG, "MediaVideoRecorder.unbind");
        // The branch taken matches the one bind took, and the removal expects the same parent the
        // preview was added to.
        if (mCameraSurfaceView != null)
        {
            mCameraSurfaceView.setRecording(false);
            mCameraSurfaceView.onPause();
            mCameraSurfaceView = null;
        }
        else
        {
            MediaCamera.getInstance().stopCamera();
        }
        parentView.removeView(mPreview);
        mPreview = null;
    }

    @Override
    public void onCameraData(int format, byte[] data, int width, int height, int fps, long timestamp, int orientation, boolean front)
    {
        // format is not passed on, and front becomes the mirror flag.
        MediaSdk.videoRecorderOnCpuPush(data, data.length, width, height, fps, timestamp, orientation, front);
    }

    public void onGpuSurfaceData(byte[] buf, int len, int w, int h, int fps, long dts)
    {
        MediaSdk.videoRecorderOnGpuPush(buf, len, w, h, fps, dts);
    }
}
