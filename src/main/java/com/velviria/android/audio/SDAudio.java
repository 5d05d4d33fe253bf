/*
 * Wraps Android audio playback and capture as a stream device with two ports: recorded PCM is
 * pushed out through the input port, and PCM pulled through the output port is played.
 * ControlDevice is the entry point. It validates a cloned AudioConfig, then starts either one
 * AudioTrackWorker per stream id, kept in _audioTracks, or the single AudioRecordWorker. Each
 * worker owns a background thread that loops until Stop, which first stops and releases the
 * platform object and then waits for the loop to exit. Reset tears down every worker. In
 * voice-call mode, a track created while recording runs shares the recorder's session id.
 */
package com.velviria.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.velviria.android.base.StreamBase;
import com.velviria.android.base.StreamData;
import com.velviria.android.base.StreamDeviceBase;
import com.velviria.android.base.StreamDeviceCaller;
import com.velviria.android.base.StreamPullConsumer;
import com.velviria.android.base.StreamPushProvider;
import com.velviria.android.base.StreamUtils;

import java.util.HashMap;

public class SDAudio extends StreamDeviceBase {

    /**
     * Used as the log tag, as the prefix of worker thread names and as the prefix of the names
     * passed to the caller check.
     */
    public final static String DeviceName = "sdaudio";
    /**
     * Stored in each port description's purpose field: 1 marks the recorder-fed port and 2 the
     * port that feeds playback.
     */
    public final static int StreamPortPurpose_Input      =              1;
    public final static int StreamPortPurpose_Output     =              2;
    /**
     * Command codes for ControlDevice. The output commands take an AudioConfig, except disable,
     * which takes a Long stream id; enabling or querying input takes an AudioConfig, and disabling
     * input ignores the parameter.
     */
    public final static int CtrlCmd_EnableOutput         =              1;
    public final static int CtrlCmd_DisableOutput        =              2;
    public final static int CtrlCmd_GetOutputConfig      =              3;
    public final static int CtrlCmd_EnableInput          =              4;
    public final static int CtrlCmd_DisableInput         =              5;
    public final static int CtrlCmd_GetInputConfig       =              6;

    /**
     * Only purpose is read. VoiceCall selects the voice-call stream type and session sharing in
     * EnableAudioTrack; Music selects the music stream.
     */
    public static class CreationParam {
        public enum Purpose {
            Music,
            VoiceCall,
        }

        public Purpose purpose;
    }

    /**
     * Mutable settings for one track or for the recorder. When a worker is enabled, bufferSize may
     * be raised to the platform minimum, and the stored copy then reports that raised value.
     */
    public static class AudioConfig{

        public AudioConfig() {}

        /**
         * Copies all five fields into a new object, so the device keeps its own config and later
         * edits by the caller do not reach a running worker.
         */
        public AudioConfig Clone() {
            AudioConfig newcfg = new AudioConfig();
            newcfg.CopyFrom(this);
            return newcfg;
        }

        public void CopyFrom(AudioConfig cfg) {
            this.streamid = cfg.streamid;
            this.sampleRate = cfg.sampleRate;
            this.channelNum = cfg.channelNum;
            this.bufferSize = cfg.bufferSize;
            this.audioSource = cfg.audioSource;
        }

        /**
         * Key into _audioTracks for playback, and the id used when dispatching or pulling data; it
         * is forced to 0 for the recorder.
         */
        public long streamid;
        public int sampleRate;
        public int channelNum;
        /**
         * Size in bytes; each worker also allocates its sample buffer with exactly this length.
         */
        public int bufferSize;
        /**
         * Read only when the AudioRecord is built; it defaults to the microphone.
         */
        public int audioSource = MediaRecorder.AudioSource.MIC;
    }

    /**
     * Copies only the purpose out of param, then builds both port descriptions; both ports carry
     * byte buffers transferred by copy.
     */
    public SDAudio(IStreamDeviceEventListener evtListener, CreationParam param) {
        super(DeviceName, evtListener);

        _creationParam = new CreationParam();
        _creationParam.purpose = param.purpose;

        StreamPortDescription inputDesc = new StreamPortDescription();
        inputDesc.portId = inputStreamPortId;
        inputDesc.purpose = StreamPortPurpose_Input;
        inputDesc.extInfo = null;
        inputDesc.dataType = StreamBase.DataType.Buffer;
        inputDesc.transferWay = StreamBase.DataTransferWay.Copy;
        // The input port publishes recorder data to its consumers, so it is a push provider.
        inputDesc.interfaceType = StreamBase.InterfaceType.PushProvider;
        _inputStreamPort = new InputStreamPort(inputDesc);

        StreamPortDescription outputDesc = new StreamPortDescription();
        outputDesc.portId = outputStreamPortId;
        outputDesc.purpose = StreamPortPurpose_Output;
        outputDesc.extInfo = null;
        outputDesc.dataType = StreamBase.DataType.Buffer;
        outputDesc.transferWay = StreamBase.DataTransferWay.Copy;
        // The output port fetches playback data on demand from a connected provider, so it is a
        // pull consumer.
        outputDesc.interfaceType = StreamBase.InterfaceType.PullConsumer;
        _outputStreamPort = new OutputStreamPort(outputDesc);
    }


    /**
     * Returns 0 on success, -1 for a rejected or failed request or an unknown command, and -2 when
     * the caller check fails.
     */
    @Override
    public int ControlDevice(int cmd, Object param){

        // A failed caller check returns -2 before any device state is touched.
        if (!StreamDeviceCaller.VerifyCallingPermissionQuietly(DeviceName + ".ControlDevice"))
            return -2;

        Log.i(DeviceName, "ControlDevice cmd: " + cmd);

        switch (cmd) {
            case CtrlCmd_EnableOutput: {
                // The config is cloned before any check, so the stored config never aliases the
                // caller's object.
                AudioConfig config = ((AudioConfig) param).Clone();

                // A stream id that already has a worker is rejected with -1 instead of having its
                // worker replaced.
                if (_audioTracks.containsKey(new Long(config.streamid)))
                    return -1;

                if (!VerifyAudioConfig(true, config))
                    return -1;

                return EnableAudioTrack(config);
            }

            case CtrlCmd_DisableOutput: {
                Long stmid = (Long) param;
                // An id with no worker is ignored, and the call still returns 0.
                DisableAudioTrack(stmid);
                return 0;
            }

            case CtrlCmd_GetOutputConfig: {
                // The caller fills in streamid. On success, every field of param is overwritten
                // with the running worker's config, including any raised bufferSize.
                AudioConfig config = (AudioConfig) param;
                AudioTrackWorker worker = _audioTracks.get(new Long(config.streamid));
                if (worker != null) {
                    config.CopyFrom(worker.GetConfig());
                    return 0;
                }

                return -1;
            }

            case CtrlCmd_EnableInput: {
                // Only one recorder may run; a second enable returns -1 until DisableInput or
                // Reset is called.
                if (_audioRecord != null)
                    return -1;

                AudioConfig config = ((AudioConfig) param).Clone();
                // The recorder always publishes under stream id 0, whatever id the caller set.
                config.streamid = 0;

                if (!VerifyAudioConfig(true, config))
                    return -1;

                return EnableAudioRecord(config);
            }

            case CtrlCmd_DisableInput:
                // Does nothing when no recorder is running, and still returns 0.
                DisableAudioRecord();
                return 0;

            case CtrlCmd_GetInputConfig:
                if (_audioRecord != null) {
                    ((AudioConfig) param).CopyFrom(_audioRecord.GetConfig());
                    return 0;
                }

                return -1;

            default:
                return -1;
        }
    }


    /**
     * Enabling only marks the device as enabled; disabling goes through Reset, which also stops
     * every worker.
     */
    @Override
    public int EnableDevice(boolean toEnable, Object param) {

        if (!StreamDeviceCaller.VerifyCallingPermissionQuietly(DeviceName + ".EnableDevice"))
            return -2;

        Log.i(DeviceName, "EnableDevice: " + toEnable);
        if (toEnable)
            SetDeviceEnabled(true);
        else
            Reset();

        return 0;
    }


    /**
     * Stops the recorder first, then every track, and finally marks the device disabled. Reset
     * repeats the caller check itself, so a failing check leaves all workers running.
     */
    @Override
    public void Reset() {

        if (!StreamDeviceCaller.VerifyCallingPermissionQuietly(DeviceName + ".Reset"))
            return;

        DisableAudioRecord();

        if (_audioTracks.size() > 0) {
            // Ids are copied out before any track is disabled, because DisableAudioTrack removes
            // entries from _audioTracks, and removing entries while iterating keySet would throw
            // ConcurrentModificationException.
            long[] stmids = new long[_audioTracks.size()];
            int idx = 0;
            for (Long key : _audioTracks.keySet()) {
                stmids[idx] = key;
                ++idx;
            }
            for (long stmid: stmids)
                DisableAudioTrack(stmid);
            assert(_audioTracks.size() == 0);
        }

        SetDeviceEnabled(false);
    }


    @Override
    public StreamPortDescription[] QueryPortDescription() {

        // The input port's description goes first and the output port's second.
        StreamPortDescription[] descriptions = new StreamPortDescription[2];
        descriptions[0] = _inputStreamPort.GetDescription();
        descriptions[1] = _outputStreamPort.GetDescription();
        return descriptions;
    }

    @Override
    public StreamPortDescription QueryPortDescriptionByPortId(int portid) {
        // An unknown port id returns null instead of throwing.
        if (portid == inputStreamPortId)
            return _inputStreamPort.GetDescription();
        if (portid == outputStreamPortId)
            return _outputStreamPort.GetDescription();
        return null;
    }

    @Override
    public IStreamPort GetStreamPort(int portid) {
        if (portid == inputStreamPortId)
            return _inputStreamPort;
        if (portid == outputStreamPortId)
            return _outputStreamPort;
        return null;
    }


    private boolean VerifyAudioConfig(boolean input, AudioConfig config) {

        // Allowing only one or two channels means ConvertChannelConfig never returns -1 for a
        // config that passes this check.
        if ((config.channelNum < 1 || config.channelNum > 2) ||
                !AudioUtils.IsValidSampleRate(config.sampleRate)) {
            return false;
        }

        return true;
    }

    /**
     * Chooses the stream type and session, sizes the buffer, builds and starts the AudioTrack, and
     * then registers and starts its worker. Any exception along the way returns -1 with nothing
     * registered.
     */
    private int EnableAudioTrack(AudioConfig config) {
        try {
            int streamType = 0;
            int sessionid = 0;
            // In voice-call mode the track joins the running recorder's session; with no recorder
            // running, sessionid stays 0.
            if (_creationParam.purpose == CreationParam.Purpose.VoiceCall) {
                streamType = AudioManager.STREAM_VOICE_CALL;
                if (_audioRecord != null)
                    sessionid = _audioRecord.GetSessionId();
            } else {
                streamType = AudioManager.STREAM_MUSIC;
                sessionid = AudioManager.AUDIO_SESSION_ID_GENERATE;
            }

            int channelConfig = AudioUtils.ConvertChannelConfig(false, config.channelNum);
            int minBufferSize = AudioTrack.getMinBufferSize(config.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // Raises a request that is too small to the platform minimum. For example, a
            // bufferSize of 0 becomes the minimum, while a larger request is kept as given.
            if (config.bufferSize < minBufferSize)
                config.bufferSize = minBufferSize;

            AudioTrack track = null;
            // A voice-call track with no recorder keeps 0, which is the value of
            // AUDIO_SESSION_ID_GENERATE, so it takes the plain constructor just as music tracks
            // do.
            if (sessionid != AudioManager.AUDIO_SESSION_ID_GENERATE)
                track = new AudioTrack(streamType,
                        config.sampleRate,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        config.bufferSize,
                        AudioTrack.MODE_STREAM,
                        sessionid);
            else
                track = new AudioTrack(streamType,
                        config.sampleRate,
                        channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        config.bufferSize,
                        AudioTrack.MODE_STREAM);

            // A track whose play() throws is released, not registered, and the call returns -1.
            try {
                track.play();
            } catch (Exception ex) {
                Log.e(DeviceName, "playTrack ex: " + ex.getMessage());
                track.release();
                track = null;
            }
            if (track == null)
                return -1;

            // The track is registered before its worker starts; Start returns only after the
            // worker thread has entered its loop.
            AudioTrackWorker worker = new AudioTrackWorker(config, track);
            _audioTracks.put(new Long(config.streamid), worker);
            worker.Start();
            return 0;
        } catch (Exception ex) {
            Log.e(DeviceName, "enableTrack ex: " + ex.getMessage());

            return -1;
        }
    }

    /**
     * The entry is removed before Stop, so the same id can be enabled again straight away; Stop
     * blocks until the worker's loop has ended.
     */
    private void DisableAudioTrack(long streamid) {

        AudioTrackWorker worker = _audioTracks.remove(new Long(streamid));
        if (worker != null)
            worker.Stop();
    }

    /**
     * Mirrors EnableAudioTrack for capture. The buffer is raised to the recorder minimum, a
     * failing startRecording releases the recorder and returns -1, and _audioRecord is set only
     * after recording has started.
     */
    private int EnableAudioRecord(AudioConfig config) {

        // ControlDevice rejects a second enable before reaching this point; the assert checks that
        // only when assertions are enabled.
        assert(_audioRecord == null);

        try {
            int channelConfig = AudioUtils.ConvertChannelConfig(true, config.channelNum);
            int minBufferSize = AudioRecord.getMinBufferSize(config.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (config.bufferSize < minBufferSize)
                config.bufferSize = minBufferSize;

            AudioRecord record = new AudioRecord(config.audioSource,
                    config.sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    config.bufferSize);
            try {
                record.startRecording();
            } catch (Exception ex) {
                Log.e(DeviceName, "startRecording ex: " + ex.getMessage());
                record.release();
                record = null;
            }
            if (record == null)
                return -1;

            _audioRecord = new AudioRecordWorker(config, record);
            _audioRecord.Start();
            return 0;
        } catch (Exception ex) {
            Log.e(DeviceName, "enableRecording ex: " + ex.getMessage());

            return -1;
        }
    }

    /**
     * The field is cleared only after Stop returns, so a new recorder can be enabled afterward;
     * nothing happens when no recorder is running.
     */
    private void DisableAudioRecord() {
        if (_audioRecord != null) {
            _audioRecord.Stop();
            _audioRecord = null;
        }
    }


    private final static int inputStreamPortId = 1;
    private final static int outputStreamPortId = 2;

    private CreationParam _creationParam;
    private InputStreamPort _inputStreamPort;
    private OutputStreamPort _outputStreamPort;
    /**
     * Holds one worker per stream id; each key equals the streamid of the config stored in that
     * worker.
     */
    private HashMap<Long, AudioTrackWorker> _audioTracks = new HashMap<Long, AudioTrackWorker>();
    /**
     * The single recorder worker, or null while capture is off. EnableAudioTrack reads its session
     * id when creating voice-call tracks.
     */
    private AudioRecordWorker _audioRecord;


    /**
     * Runs one playback thread that pulls PCM from the output port into a byte buffer and writes
     * it to its AudioTrack.
     */
    private class AudioTrackWorker {

        public AudioTrackWorker(AudioConfig config, AudioTrack track) {
            _config = config;
            _audioTrack = track;
        }

        public AudioConfig GetConfig() {
            return _config;
        }

        public void Start() {
            Log.i("sdaudio", "trackworker start stmid: " + _config.streamid);

            _workerRunning = true;
            _workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    trackLoop();
                }
            }, DeviceName + ".track.worker");

            // The thread is started while Start holds the fence, and the loop's first notifyAll
            // needs the same lock, which Start releases only inside wait. So the notify cannot
            // fire before Start is waiting.
            synchronized (_workerFence) {
                _workerThread.start();
                try {
                    _workerFence.wait();
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Stops and releases the track before signalling the loop, and errors while doing so are
         * only logged. It then clears _workerRunning under the fence and waits for the loop's
         * closing notifyAll.
         */
        public void Stop() {
            Log.i("sdaudio", "trackworker stop stmid: " + _config.streamid);

            try {
                _audioTrack.stop();
                _audioTrack.release();
            } catch (Exception ex) {
                Log.e("sdaudio", "trackworker stop ex: " + ex.getMessage());
            }

            synchronized (_workerFence) {
                _workerRunning = false;
                try {
                    _workerFence.wait();
                } catch (Exception ex) {
                    ;
                }
            }
        }

        /**
         * leftSamplesSize counts the bytes at the front of samplebuffer that still wait to be
         * written; new data is pulled only into the free tail.
         */
        private void trackLoop() {
            boolean hasError = false;
            byte[] samplebuffer = new byte[_config.bufferSize];
            int leftSamplesSize = 0;

            synchronized (_workerFence) {
                _workerFence.notifyAll();
            }

            while (_workerRunning) {
                if (leftSamplesSize < samplebuffer.length) {
                    // 读取非空则拷贝, 否则以固定频率读取, 以监听线程停止.
                    int ret = _outputStreamPort.PullDataForAudioTrack(_config, samplebuffer, leftSamplesSize, samplebuffer.length - leftSamplesSize);
                    if (ret > 0) {
                        leftSamplesSize += ret;
                        // Clamps a provider count larger than the free space, so the pending count
                        // never exceeds the buffer length.
                        if (leftSamplesSize > samplebuffer.length)
                            leftSamplesSize = samplebuffer.length;
                    }
                }

                // Once a write fails, hasError stays set. Each pass then discards the pulled data
                // and sleeps 10 ms, and the loop keeps pulling until Stop ends it.
                if (hasError) {
                    leftSamplesSize = 0;
                    try {
                        Thread.sleep(10, 0);
                    } catch (Exception ex) {
                        ;
                    }
                } else if (leftSamplesSize > 0) {
                    try {
                        int wrtten = _audioTrack.write(samplebuffer, 0, leftSamplesSize);
                        if (wrtten < 0) {
                            Log.e(DeviceName, "trackworker write returning err: " + wrtten);
                            hasError = true;
                        } else if (wrtten > 0) {
                            // On a partial write the unwritten tail is shifted to the front. For
                            // example, with 3000 bytes pending and 1000 written, bytes 1000..2999
                            // move to 0..1999, leaving 2000 pending, and the next pull fills from
                            // offset 2000.
                            if (wrtten < leftSamplesSize) {
                                System.arraycopy(samplebuffer, wrtten, samplebuffer, 0, leftSamplesSize - wrtten);
                                leftSamplesSize -= wrtten;
                            } else
                                leftSamplesSize = 0;
                        }
                    } catch (Exception ex) {
                        Log.e(DeviceName, "trackworker write ex: " + ex.getMessage());
                        hasError = true;
                    }
                }
            }

            // This final notify releases Stop, which is waiting on the fence after clearing
            // _workerRunning.
            synchronized (_workerFence) {
                _workerFence.notifyAll();
            }
        }

        private AudioConfig _config;
        private AudioTrack _audioTrack;
        private Object _workerFence = new Object();
        private Thread _workerThread;
        /**
         * Volatile so the loop sees the flag that Stop clears from another thread.
         */
        private volatile boolean _workerRunning;
    }


    /**
     * Runs the single capture thread that reads PCM from its AudioRecord and pushes each read
     * through the input port.
     */
    private class AudioRecordWorker {

        public AudioRecordWorker(AudioConfig config, AudioRecord record) {
            _config = config;
            _audioRecord = record;
            _workerFence = new Object();
        }

        public AudioConfig GetConfig() {
            return _config;
        }

        public int GetSessionId() {
            return _audioRecord.getAudioSessionId();
        }

        public void Start() {
            Log.i(DeviceName, "recordworker start");

            _workerRunning = true;
            _workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordLoop();
                }
            }, DeviceName + ".record.worker");

            // wait until the worker thread signals that it has started
            synchronized (_workerFence) {
                _workerThread.start();
                try {
                    _workerFence.wait();
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Uses the same order as the track worker: stop and release the recorder, then clear the
         * flag and wait for the loop to exit.
         */
        public void Stop() {
            Log.i(DeviceName, "recordworker stop");

            try {
                _audioRecord.stop();
                _audioRecord.release();
            } catch (Exception ex) {
                Log.e(DeviceName, "AudioRecordWorker stop ex: " + ex.getMessage());
            }

            synchronized (_workerFence) {
                _workerRunning = false;
                try {
                    _workerFence.wait();
                } catch (Exception ex) {
                    ;
                }
            }
        }

        /**
         * Each pass reads up to a full buffer and pushes exactly the bytes read; the same array is
         * refilled on the next pass.
         */
        private void recordLoop() {
            boolean hasError = false;
            byte[] samplebuffer = new byte[_config.bufferSize];
            int sampleBytesInBuffer = 0;

            synchronized (_workerFence) {
                _workerFence.notifyAll();
            }

            while (_workerRunning) {
                // After a read fails, no further reads are attempted, and each pass only sleeps 10
                // ms until Stop clears the flag.
                if (!hasError) {
                    try {
                        int readcnt = _audioRecord.read(samplebuffer, 0, samplebuffer.length);
                        if (readcnt < 0) {
                            Log.e(DeviceName, "record read returning err: " + readcnt);
                            hasError = true;
                        } else if (readcnt > 0) {
                            sampleBytesInBuffer = readcnt;
                            if (sampleBytesInBuffer > samplebuffer.length)
                                sampleBytesInBuffer = samplebuffer.length;
                        }
                    } catch (Exception ex) {
                        Log.e(DeviceName, "record read ex: " + ex.getMessage());
                        hasError = true;
                    }
                } else {
                    try {
                        Thread.sleep(10, 0);
                    } catch (Exception ex) {
                        ;
                    }
                }

                if (!hasError && sampleBytesInBuffer > 0)
                    _inputStreamPort.PushDataFromAudioRecord(_config, samplebuffer, 0, sampleBytesInBuffer);

                // Reset on every pass, so a zero-byte read never republishes the previous pass's
                // data.
                sampleBytesInBuffer = 0;
            }

            synchronized (_workerFence) {
                _workerFence.notifyAll();
            }
        }

        private AudioConfig _config;
        private AudioRecord _audioRecord;
        private Thread _workerThread;
        private Object _workerFence;
        private volatile boolean _workerRunning;
    }


    /**
     * Publishes recorder data to connected consumers; it serves as its own stream, since GetStream
     * returns this.
     */
    private class InputStreamPort extends StreamPushProvider implements IStreamPort {

        public InputStreamPort(StreamPortDescription description) {
            super(description);
            _description = description;
        }

        @Override
        public StreamPortDescription GetDescription() {
            return _description;
        }

        @Override
        public StreamBase GetStream() {
            return this;
        }

        /**
         * Wraps the caller's array by reference in a StreamData tagged with the config's rate, its
         * channel count and the current timestamp. It then dispatches that StreamData under
         * config.streamid, which is 0 for the recorder.
         */
        public void PushDataFromAudioRecord(AudioConfig config, byte[] buffer, int offset, int length) {
            StreamData stmdata = new StreamData();
            StreamData.PCMDescription pcmdesc = new StreamData.PCMDescription();
            pcmdesc.sampleRate = config.sampleRate;
            pcmdesc.channelNum = config.channelNum;
            stmdata.description = pcmdesc;
            stmdata.dataType = DataType.Buffer;
            stmdata.transferWay = DataTransferWay.Copy;
            stmdata.timestamp = StreamUtils.CurrentTimestamp();
            stmdata.buffer = buffer;
            stmdata.bufferOffset = offset;
            stmdata.bufferLength = length;

            DispatchDataToConnectedConsumers(config.streamid, stmdata);

            Log.d(DeviceName, "push record data, length: " + length + ", ts: " + stmdata.timestamp);
        }

        private StreamPortDescription _description;
    }


    /**
     * Feeds playback by pulling data from whichever provider is connected; it serves as its own
     * stream.
     */
    private class OutputStreamPort extends StreamPullConsumer implements IStreamPort {

        public OutputStreamPort(StreamPortDescription description) {
            super(description);
            _description = description;
        }

        @Override
        public StreamPortDescription GetDescription() {
            return _description;
        }

        @Override
        public StreamBase GetStream() {
            return this;
        }

        /**
         * Asks the connected provider to fill buffer from offset for length bytes under
         * config.streamid and returns the count it reports. With no provider, or a count of 0 or
         * less, it sleeps 10 ms and returns -1, which trackLoop treats as nothing pulled.
         */
        public int PullDataForAudioTrack(AudioConfig config, byte[] buffer, int offset, int length) {
            int pulledcnt = 0;

            if (HasProviderConnected()) {
                StreamData stmdata = new StreamData();
                StreamData.PCMDescription pcmdesc = new StreamData.PCMDescription();
                pcmdesc.sampleRate = config.sampleRate;
                pcmdesc.channelNum = config.channelNum;
                stmdata.description = pcmdesc;
                stmdata.dataType = DataType.Buffer;
                stmdata.transferWay = DataTransferWay.Copy;
                // The request carries timestamp 0, while the push side stamps the current time.
                stmdata.timestamp = 0;
                stmdata.buffer = buffer;
                stmdata.bufferOffset = offset;
                stmdata.bufferLength = length;

                pulledcnt = PullDataFromProvider(config.streamid, stmdata);
                Log.d(DeviceName, "pull track data, stmid: " + config.streamid + ", ret: " + pulledcnt + ", ts: " + StreamUtils.CurrentTimestamp());
            }

            if (pulledcnt <= 0) {
                try {
                    Thread.sleep(10, 0);
                } catch (Exception ex) {
                    ;
                }
                return -1;
            }

            return pulledcnt;
        }

        private StreamPortDescription _description;
    }
}
