/*
 * Helpers that map audio settings to Android AudioFormat values for SDAudio.
 */
package com.velviria.android.audio;

import android.media.AudioFormat;

public class AudioUtils {

    public static boolean IsValidSampleRate(int sampleRate) {

        return true;
    }

    /**
     * Maps 1 channel to the mono mask and 2 channels to the stereo mask, using the capture masks
     * when input is true and the playback masks otherwise; any other count yields -1.
     */
    public static int ConvertChannelConfig(boolean input, int channelnum) {

        if (input) {
            if (channelnum == 1) {
                return AudioFormat.CHANNEL_IN_MONO;
            } else if (channelnum == 2) {
                return AudioFormat.CHANNEL_IN_STEREO;
            }
        } else {
            if (channelnum == 1) {
                return AudioFormat.CHANNEL_OUT_MONO;
            } else if (channelnum == 2) {
                return AudioFormat.CHANNEL_OUT_STEREO;
            }
        }

        return -1;
    }

}
