/*
 * Declares the short-video recorder contract: a State enum for the recorder's lifecycle, mask
 * pictures placed at x and y positions, listener callbacks for camera opening, recording stop and
 * MP4 conversion progress, and operations for preview, camera, beauty, masks, recording, playback
 * and conversion. Opening the camera, recording, playback and conversion can throw MMCException.
 */
package com.velviria.android.sdk;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLSurfaceView;

public interface IShortVideoRecorder {

	static public enum State {
		Idle,
		Previewing,
		Recording,
		Playback,
		Converting,
		Zombie,
	}
	
	static public class MaskAnimation {
		static public class Mask {
			public Bitmap picture;
			public int xpos;
			public int ypos;
		}
		/**
		 * Package-private, so code outside com.velviria.android.sdk cannot fill it directly.
		 */
		Mask[] masks;
	}

	static public interface IListener {
		/**
		 * @param cameraId
		 */
		public void			onShortVideoRecorderCameraOpened(int cameraId);
		/**
		 * @param recordedId
		 */
		public void			onShortVideoRecorderRecordingStopped(int recordedId);
		public void			onShortViewRecorderConvertToMp4Progress(float progress);
	}
	
	public boolean			IsBeautyFilterSupported();

	public GLSurfaceView		GetPreviewView();

    public void Release();

	public State CurrentState();

    public Point GetRecordingVideoSize();

    public void OpenCamera(int camno, boolean bEnableBeauty) throws MMCException;
	public void CloseCamera();
	public void EnableCameraBeauty(boolean bEnable);
	public void UpdateCameraMasks(MaskAnimation[] ma);

	public void StartRecording(boolean bMute) throws MMCException;

    public void StopRecording();

	public boolean IsRecordingFileReady();
	public void ClearRecordedFile();
	
	public void StartPlayback(String filename, boolean bMute, float lvol, float rvol) throws MMCException;
	public void StopPlayback();
	public void ConfigPlaybackVolumes(float lvol, float rvol);
	
	public void ConvertToMp4Asyncly(String srcfile, String dstfile, MaskAnimation[] ma, boolean bAlsoAudio, float lvol, float rvol) throws MMCException;

}
