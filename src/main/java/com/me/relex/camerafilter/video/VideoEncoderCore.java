package com.me.relex.camerafilter.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.brarario.android.media.MediaSdk;
import com.brarario.android.media.MediaVideoRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class wraps up the core components used for surface-input video encoding.
 * <p>
 * Once created, frames are fed to the input surface and the encoded output is pushed
 * to the media SDK.
 */
public class VideoEncoderCore {

  private static final String  MIME_TYPE      = "video/avc";    // H.264 Advanced Video Coding
  private static final int     IFRAME_INTERVAL        = 2;            // 2 seconds between I-frames
  private static final boolean VERBOSE                = false;     // lots of logging
  private BufferedOutputStream mWriteH264File;
  private FileInputStream      mReadH264File;
  private MediaCodec.BufferInfo mBufferInfo;
  private MediaCodec            mEncoder;
  private Surface               mInputSurface;
  private byte[]                mBuffer       = null;
  private byte[]                hStream;     //stream前20971520个字节
  private byte[] m_info = null;
  private int                   total, nPos;
  private boolean               mQuit;
  public static int             _overlapWidth         = 0;
  public static int             _overlapHeight        = 0;
  public static int             _overlapBitrate       = 0;               //kbps

  private int mWidth;
  private int mHeight;
  private int mFps = 16;

  /**
   * Checks whether an AVC encoder with surface input can be created and started.
   */
  public static boolean testEncodeSurfaceSupported() {
    MediaCodec encoder = null;
    try {

      int width = 640;
      int height = 480;
      int maxbitrate = 820;
      int framerate = 16;

      MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width,
              height);

      // Set some properties.  Failing to specify some of these can cause the MediaCodec
      // configure() call to throw an unhelpful exception.
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
              MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      // 820 kbps times 1024 gives 839,680 bps.
      format.setInteger(MediaFormat.KEY_BIT_RATE, maxbitrate * 1024);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
      encoder = MediaCodec.createEncoderByType(MIME_TYPE);
      encoder.configure(format, null, null,
              MediaCodec.CONFIGURE_FLAG_ENCODE);

      Surface inputSurface = encoder.createInputSurface();
      if (inputSurface == null) {
        Log.e("liberty", "VideoEncoderCore.testEncodeSurfaceSupported: false, inputSurface==null");
        return false;
      }
      // Starting is part of the probe, because some devices fail only here. The finally block
      // stops and releases the encoder either way.
      encoder.start();
      Log.e("liberty", "VideoEncoderCore.testEncodeSurfaceSupported: true");
    } catch (Exception e) {
      Log.e("liberty", "VideoEncoderCore.testEncodeSurfaceSupported: false, " + e.getMessage());
      return false;
    } finally {
      try {
        if (encoder != null) {
          encoder.stop();
          encoder.release();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return true;
  }

  /**
   * Configures the encoder and prepares the input Surface.
   */
  public VideoEncoderCore(int width, int height, int bitRate, File outputFile) throws IOException {
    // A positive override replaces the caller's size; 0 keeps the caller's value.
    if (_overlapWidth > 0) {
      Log.e("liberty", "overlapping width " + width + "to " + _overlapWidth);
      width = _overlapWidth;
    }
    if (_overlapHeight > 0) {
      Log.e("liberty", "overlapping height " + height + "to " + _overlapHeight);
      height = _overlapHeight;
    }
    mBufferInfo = new MediaCodec.BufferInfo();

    mWidth = width;
    mHeight = height;

    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width,
            height);

    int framerate = 16;
    int maxbitrate;
    // Both dimensions must reach 720x1280 for 1500 kbps, so 1280x720 still gets 820. A positive
    // _overlapBitrate below replaces either choice.
    if (width >= 720 && height >= 1280) {
      maxbitrate = 1500;
    } else {
      maxbitrate = 820;
    }
    if (_overlapBitrate > 0) {
      Log.e("liberty", "overlapping bitrate " + maxbitrate + "to " + _overlapBitrate);
      maxbitrate = _overlapBitrate;
    }

    Log.e("liberty", "cloud config use: maxbitrate=" + maxbitrate + ", framerate=" + framerate);
    // Set some properties.  Failing to specify some of these can cause the MediaCodec
    // configure() call to throw an unhelpful exception.
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    // The rate is in kbps scaled by 1024: 1500 becomes 1,536,000 bps and 820 becomes 839,680 bps.
    format.setInteger(MediaFormat.KEY_BIT_RATE, maxbitrate * 1024);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

    try {
      mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
      mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      mInputSurface = mEncoder.createInputSurface();
      if (mInputSurface == null) {
        throw new Exception("inputSurface null");
      }
      mEncoder.start();
    } catch (Exception e) {
      MediaSdk.encodeSurfaceSupported = false;
      Log.e("liberty", "IllegalStateException if not in the Executing state");
    }

    total = 0;
    nPos = 0;
    mQuit = false;
    Log.e("liberty", "VideoEncoderCore() mQuit=false\n");

    if (mReadH264File != null) {
      // This is a 20 MiB buffer. readH264Data fills it from the start and sets total.
      hStream = new byte[20 * 1024 * 1024];
      readH264Data();
    }
  }

  /**
   * Returns the encoder's input surface.
   */
  public Surface getInputSurface() {
    return mInputSurface;
  }

  /**
   * Releases encoder resources.
   */
  public void release() {
    // The codec is released and cleared even when stop throws.
    if (mEncoder != null) {
      try {
        mEncoder.stop();
        mEncoder.release();
        mEncoder = null;
      } catch (IllegalStateException e) {
        mEncoder.release();
        mEncoder = null;
      }
      mQuit = false;    //保证下次还能够进入到
      Log.e("liberty", "release() mQuit=false\n");
    }

    if (mWriteH264File != null) {
      try {
        mWriteH264File.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (mReadH264File != null) {
      try {
        mReadH264File.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private int encoderState = 0;
  /**
   * Extracts pending data from the encoder and pushes it to the media SDK or the recorder.
   * <p>
   * If endOfStream is not set, this returns when there is no more data to drain.  If it
   * is set, we send EOS to the encoder and stop draining.
   */
  public void drainEncoder(boolean endOfStream) {
    // Each dequeue waits at most 10 ms, so one drain pass blocks roughly that long when no output
    // is ready.
    final int TIMEOUT_USEC = 10000;
    // no codec was created when createEncoderByType failed
    if (mEncoder == null)
      return;
    try {

      // This returns right after signalling EOS without draining. With mQuit set, later calls skip
      // the loop until release() clears it.
      if (endOfStream) {
        Log.d("liberty", "sending EOS to encoder");
        mEncoder.signalEndOfInputStream();
        mQuit = true;
        return;
      }

      ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
      while (!mQuit) {
        int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
          // no output available yet
          if (!endOfStream) {
            break;      // out of while
          } else {
            if (mQuit) {
              Log.d("liberty", "no output available, sending EOS to encoder");

              break;      // out of while
            }
          }
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          // not expected for an encoder
          encoderOutputBuffers = mEncoder.getOutputBuffers();
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat newFormat = mEncoder.getOutputFormat();
          Log.d("liberty", "encoder output format changed: " + newFormat);

          // With the push type, frames are withheld after a format change until two key frames
          // have passed.
          if (MediaSdk.type() == MediaSdk.OpenTypePush) {
            encoderState = 1;
          }
        } else if (encoderStatus < 0) {
          Log.w("liberty", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
        } else { // encoderStatus >= 0
          ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
          if (encodedData == null) {
            throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
          }

          // Only the first codec-config buffer is captured, and it is pushed with timestamp 0.
          // Later config buffers go through the normal frame path.
          if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && m_info == null) {
            // Keep the SPS/PPS codec config data and push it once.
            m_info = new byte[mBufferInfo.size];
            encodedData.get(m_info, 0, mBufferInfo.size);
            Log.d("liberty", "=====spspps len" + mBufferInfo.size + "\n");
            if (MediaSdk.type() == MediaSdk.OpenTypeSnap
                    || MediaSdk.type() == MediaSdk.OpenTypePushext) {

              MediaVideoRecorder.getInstance().onGpuSurfaceData(m_info, mBufferInfo.size, mWidth, mHeight, mFps, 0L);
            } else {
              MediaSdk.push(m_info, mBufferInfo.size, mWidth, mHeight, mFps, 0L);
            }
            // The buffer is released here because the break skips the release further down. Any
            // remaining output waits for the next drainEncoder call.
            mEncoder.releaseOutputBuffer(encoderStatus, false);
            if (mWriteH264File != null) {
              try {
                mWriteH264File.write(m_info, 0, mBufferInfo.size);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            break;
          }

          // After a format change, wait for key frames before pushing data again
          if (MediaSdk.type() == MediaSdk.OpenTypePush) {
            // The first key frame moves the state to 2 and is still dropped. The second moves it
            // to 0 and is pushed. With a 2-second I-frame interval at 16 fps, at least about 32
            // frames are lost.
            if (encoderState == 1) {
              if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                encoderState = 2;
              }
            } else if (encoderState == 2) {
              if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                encoderState = 0;
              }
            }
          }

          if (m_info == null) {
            Log.d("liberty", "=====spspps len=0 \n");
          }
          // Empty buffers and withheld frames are not pushed, but they are still released below.
          if (mBufferInfo.size > 0 && encoderState == 0) {
            // Adjust the ByteBuffer values to match BufferInfo.
            encodedData.position(mBufferInfo.offset);
            encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
            // The buffer only grows and is reused, so just the first size bytes are valid.
            if (mBuffer == null || mBuffer.length < mBufferInfo.size) {
              mBuffer = new byte[mBufferInfo.size];
            }
            encodedData.get(mBuffer, 0, mBufferInfo.size);
            if (MediaSdk.type() == MediaSdk.OpenTypeSnap
                    || MediaSdk.type() == MediaSdk.OpenTypePushext) {

              // This converts microseconds to milliseconds, so 1,500,000 us becomes 1500.
              MediaVideoRecorder.getInstance().onGpuSurfaceData(mBuffer, mBufferInfo.size, mWidth, mHeight, mFps, mBufferInfo.presentationTimeUs/1000);
            } else {
              MediaSdk.push(mBuffer, mBufferInfo.size, mWidth, mHeight, mFps, mBufferInfo.presentationTimeUs/1000);
            }
            if (mWriteH264File != null) {
              try {
                mWriteH264File.write(mBuffer, 0, mBufferInfo.size);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }

          mEncoder.releaseOutputBuffer(encoderStatus, false);

          if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            if (!endOfStream) {
              Log.w("liberty", "reached end of stream unexpectedly");
            }
            break;      // out of while
          }
        }

      }
    } catch (IllegalStateException e) {
      Log.e("liberty", "encoder failed while draining", e);
    }
  }

  /**
   * This reads the whole stream once, since it only runs while total is 0. It returns true at end
   * of file. On an IOException, total drops back to 0 and it returns false.
   */
  private boolean readH264Data() {
    boolean ret = false;
    nPos = 0;
    if (mReadH264File != null && total == 0) {
      //由于是是测试信息 故每次读256个字节
      byte[] bytes = new byte[256];
      try {
        while (true) {
          int len = mReadH264File.read(bytes);
          if (len < 0) {
            ret = true;
            break;
          }
          if (len > 0) {
            System.arraycopy(bytes, 0, hStream, total, len);
            total += len;
          }
        }
      } catch (final IOException e) {
        total = 0;
      }
    }
    return ret;
  }

  /**
   * Returns the next unit starting with a 4-byte 00 00 00 01 start code, including that code. It
   * wraps to the start after the last unit. It returns null when nothing is read, or when nPos is
   * not at a start code; in that case nPos resets so the next call starts from 0.
   */
  public byte[] getNalu() {
    int len = 0;
    byte[] res = null;
    boolean ret = false;
    if (nPos >= total) {
      nPos = 0;
    }
    if (mReadH264File != null) {
      if (hStream[nPos] == 0 && hStream[nPos + 1] == 0 && hStream[nPos + 2] == 0 && hStream[nPos + 3] == 1) {
        //从nPos+4开始遍历至total-4，若遇到00 00 00 01则为下一数据头
        int pos = nPos + 4;
        // Stopping at total - 4 keeps pos + 3 inside the read data. Three-byte start codes are not
        // recognised.
        for (; pos <= total - 4; pos++) {
          if (hStream[pos] == 0 && hStream[pos + 1] == 0 && hStream[pos + 2] == 0 && hStream[pos + 3] == 1) {
            //此处满足证明找到数据
            ret = true;
            break;
          }
        }
        if (ret) {
          // Example: if the unit starts at 0 and the next start code is at 10, then len is 10 and
          // nPos moves to 10.
          len = pos - nPos;
        } else {
          // With no later start code, the unit runs to the end of the read data.
          len = total - nPos;
        }
      } else {
        //循环从头开始读取文件
        nPos = 0;
      }
    }
    if (len > 0) {
      res = new byte[len];
      System.arraycopy(hStream, nPos, res, 0, len);
      nPos += len;
    }
    return res;
  }

}
