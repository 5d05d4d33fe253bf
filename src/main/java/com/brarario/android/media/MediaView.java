package com.brarario.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

/**
 * The CPU path's view: the engine draws the frames of the bound video id on its surface.
 */
public class MediaView extends SurfaceView
{
    private int mVideoId = 0;

    public MediaView(Context context)
    {
        super(context);
    }

    public void bind(int videoId)
    {
        mVideoId = videoId;
        MediaNative.setVideoSurface(videoId, getHolder().getSurface());
    }

    /**
     * Null while the engine has no frame for the bound video id.
     */
    public Bitmap snapshot()
    {
        return MediaNative.snapshot(mVideoId);
    }
}
