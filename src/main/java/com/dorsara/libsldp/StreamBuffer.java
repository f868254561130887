package com.dorsara.libsldp;

import android.media.MediaFormat;

import java.util.ArrayDeque;

/** The frames of one stream of a connection, in order, between the connection that writes them
 * and the renderer that reads them. */
class StreamBuffer {
    /**
     * Frames are taken only in PLAY; in STOP, writes are dropped.
     */
    enum STATE {
        PLAY,
        STOP
    }

    /** One access unit; times in us. */
    static final class Frame {
        final byte[] data;
        final long ptsUs;
        final long dtsUs;
        final boolean keyFrame;

        Frame(byte[] data, long ptsUs, long dtsUs, boolean keyFrame) {
            this.data = data;
            this.ptsUs = ptsUs;
            this.dtsUs = dtsUs;
            this.keyFrame = keyFrame;
        }
    }

    /** A frame's timestamps. */
    static final class Ts {
        private final long mPtsUs;
        private final long mDtsUs;

        Ts(long ptsUs, long dtsUs) {
            mPtsUs = ptsUs;
            mDtsUs = dtsUs;
        }

        long ptsUs() {
            return mPtsUs;
        }

        long dtsUs() {
            return mDtsUs;
        }

        long ptsMs() {
            return mPtsUs / 1000;
        }

        long dtsMs() {
            return mDtsUs / 1000;
        }
    }

    /**
     * MPEG-1 sample rates by header index 0 to 2. writeMp3Frame rejects index 3.
     */
    private static final int[] MP3_RATES = {44100, 48000, 32000};

    private final SldpPlayer.STREAM_TYPE mType;
    private final ArrayDeque<Frame> mFrames = new ArrayDeque<>();
    private final Metrics mMetrics = new Metrics();
    private Frame mLastRead;
    private int mStreamId;
    private String mStream = "";
    private int mConnectionId;
    private SldpPlayer.Size mSize;
    private int mBandwidth;
    private String mMimeType;
    private volatile CodecData mCodecData;
    private int mTimescale = 1000;
    private volatile STATE mState = STATE.STOP;
    private boolean mReady;
    private boolean mLow;
    private boolean mCritical;
    // Steady mode: the wall-clock ms at which stream time mSteadyRefUs was live, and the delay
    // behind that moment at which frames are played.
    private long mSteadyRefWallMs = -1;
    private long mSteadyRefUs;
    private long mSteadyDelayMs;

    private StreamBuffer(SldpPlayer.STREAM_TYPE type) {
        mType = type;
    }

    static StreamBuffer createVideoBuffer() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.VIDEO);
    }

    static StreamBuffer createAudioBuffer() {
        return new StreamBuffer(SldpPlayer.STREAM_TYPE.AUDIO);
    }

    /** A buffer that only carries a size and bandwidth, to look up its neighbours in a set. */
    static StreamBuffer createFakeBuffer(int width, int height, int bandwidth) {
        StreamBuffer buffer = new StreamBuffer(SldpPlayer.STREAM_TYPE.UNKNOWN);
        buffer.mSize = new SldpPlayer.Size(width, height);
        buffer.mBandwidth = bandwidth;
        return buffer;
    }

    SldpPlayer.STREAM_TYPE getType() {
        return mType;
    }

    int getStreamId() {
        return mStreamId;
    }

    void setStreamId(int streamId) {
        mStreamId = streamId;
    }

    String getStream() {
        return mStream;
    }

    void setStream(String stream) {
        mStream = stream;
    }

    int getConnectionId() {
        return mConnectionId;
    }

    void setConnectionId(int connectionId) {
        mConnectionId = connectionId;
    }

    SldpPlayer.Size getSize() {
        return mSize;
    }

    void setSize(SldpPlayer.Size size) {
        mSize = size;
    }

    int getBandwidth() {
        return mBandwidth;
    }

    void setBandwidth(int bandwidth) {
        mBandwidth = bandwidth;
    }

    String getMimeType() {
        return mCodecData != null ? mCodecData.getMimeType() : mMimeType;
    }

    void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    CodecData getCodecData() {
        return mCodecData;
    }

    void setCodecData(CodecData codecData) {
        mCodecData = codecData;
    }

    void setTimescale(int timescale) {
        mTimescale = timescale;
    }

    STATE getState() {
        return mState;
    }

    /**
     * Entering PLAY from another state clears the flags. The first write then reports ready again,
     * and low and critical can fire anew.
     */
    synchronized void setState(STATE state) {
        if (state == STATE.PLAY && mState != STATE.PLAY) {
            mReady = false;
            mLow = false;
            mCritical = false;
        }
        mState = state;
    }

    Metrics metrics() {
        return mMetrics;
    }

    void setSteadyDelayMs(long steadyDelayMs) {
        mSteadyDelayMs = steadyDelayMs;
    }

    /** Stream time (in the buffer's timescale) that was live at the server's wall-clock ms. */
    void setSteadyReference(long wallClockMs, long timestamp) {
        mSteadyRefWallMs = wallClockMs;
        mSteadyRefUs = toUs(timestamp);
    }

    /**
     * Multiplies before dividing so sub-tick precision survives. 90000 ticks at timescale 90000
     * give 1,000,000 us; 1500 at timescale 1000 give 1,500,000 us.
     */
    private long toUs(long timestamp) {
        return timestamp * 1_000_000L / mTimescale;
    }

    void writeAvcFrame(long pts, int dts, byte[] frame, boolean keyFrame) {
        write(new Frame(frame, toUs(pts), toUs(dts), keyFrame));
    }

    void writeAacFrame(long timestamp, int compositionTime, byte[] frame) {
        // Presented at timestamp plus compositionTime and decoded at timestamp. Every audio frame
        // counts as a key frame.
        long ptsUs = toUs(timestamp + compositionTime);
        write(new Frame(frame, ptsUs, toUs(timestamp), true));
    }

    /** MP3 frames carry their own format; the first one gives the codec data. */
    void writeMp3Frame(long timestamp, int compositionTime, byte[] frame) {
        // Sync word: eleven set bits across the first two bytes.
        if (mCodecData == null && frame.length >= 4 && (frame[0] & 0xff) == 0xff
                && (frame[1] & 0xe0) == 0xe0) {
            int version = (frame[1] >> 3) & 3;
            int rateIndex = (frame[2] >> 2) & 3;
            // Version 1 and rate index 3 are reserved. Until a frame with a usable header arrives,
            // the codec data stays unset and every frame is dropped.
            if (rateIndex < 3 && version != 1) {
                // Channel mode 3 is single channel; every other mode is taken as two channels.
                int channels = ((frame[3] >> 6) & 3) == 3 ? 1 : 2;
                mCodecData = CodecData.newAudio(MediaFormat.MIMETYPE_AUDIO_MPEG, mp3Rate(frame, 0), channels);
            }
        }
        if (mCodecData != null) {
            writeAacFrame(timestamp, compositionTime, frame);
        }
    }

    /** The sample rate of an MPEG audio frame header (MPEG-1, 2 or 2.5). */
    static int mp3Rate(byte[] b, int pos) {
        int version = (b[pos + 1] >> 3) & 3;
        // Version 3 is MPEG-1, 2 is MPEG-2 at half rate, 0 is MPEG-2.5 at quarter rate. Index 0
        // gives 44100, 22050 or 11025 Hz.
        return MP3_RATES[(b[pos + 2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    private void write(Frame frame) {
        boolean notifyReady;
        // The frame is queued under the lock. The listener is called outside it, so it may call
        // back into this buffer.
        synchronized (this) {
            if (mState != STATE.PLAY) {
                return;
            }
            mFrames.addLast(frame);
            // Only the first frame after entering PLAY reports onBufferReady.
            notifyReady = !mReady;
            mReady = true;
        }
        mMetrics.onWrite(frame.data.length, frame.dtsUs / 1000);
        if (notifyReady) {
            StreamListener listener = listener();
            if (listener != null) {
                listener.onBufferReady(this);
            }
        }
    }

    /** The oldest frame not yet read without taking it, or null. */
    synchronized Frame peek() {
        return mFrames.peekFirst();
    }

    /** Takes the oldest frame, or null; tells the listener when the level falls low. */
    Frame read() {
        Frame frame;
        long level;
        boolean low = false, critical = false;
        synchronized (this) {
            frame = mFrames.pollFirst();
            if (frame == null) {
                return null;
            }
            mLastRead = frame;
            // Level in ms is the buffered dts span plus what the decoder holds. Frames from 1000
            // to 1300 ms with 100 ms in the decoder give 400.
            level = endTs().dtsMs() - startTs().dtsMs() + mMetrics.getDecoderBufferLvl();
            if (level >= C.LOW_BUFFER_MS) {
                mLow = false;
                mCritical = false;
            } else if (mState == STATE.PLAY) {
                low = !mLow;
                mLow = true;
                critical = level < C.CRITICAL_BUFFER_MS && !mCritical;
                mCritical |= critical;
            }
        }
        StreamListener listener = listener();
        if (listener != null && low) {
            listener.onLowBuffer(this, level);
        }
        if (listener != null && critical) {
            listener.onCriticalBuffer(this, level);
        }
        return frame;
    }

    /** The oldest buffered frame's times; the last read frame's when the buffer is empty. */
    synchronized Ts startTs() {
        Frame frame = mFrames.isEmpty() ? mLastRead : mFrames.peekFirst();
        return frame == null ? new Ts(0, 0) : new Ts(frame.ptsUs, frame.dtsUs);
    }

    /**
     * The newest buffered frame's times, or the last read frame's when empty. Both are zero when
     * nothing has been read since the last stop.
     */
    synchronized Ts endTs() {
        Frame frame = mFrames.isEmpty() ? mLastRead : mFrames.peekLast();
        return frame == null ? new Ts(0, 0) : new Ts(frame.ptsUs, frame.dtsUs);
    }

    /** Seconds from now until the frame at ptsUs is due in steady mode (positive: it is early);
     * 0 without a wall-clock reference, so that playback starts. */
    double getDeviationForPlayTime(long ptsUs) {
        if (mSteadyRefWallMs < 0) {
            return 0.0;
        }
        // Reference 10000 ms wall at 5 s stream time, delay 2000 ms, pts 5.5 s: the frame is due
        // at 12500 ms. At now 12000 the result is 0.5.
        double playAtMs = mSteadyRefWallMs + (ptsUs - mSteadyRefUs) / 1000.0 + mSteadyDelayMs;
        return (playAtMs - System.currentTimeMillis()) / 1000.0;
    }

    void signalStarvation() {
        StreamListener listener = listener();
        if (listener != null) {
            listener.onStarvation(this);
        }
    }

    /** Asks the connection to stop this stream; it ends in onBufferRelease. */
    void cancel() {
        ConnectionManager.INSTANCE.cancelStream(mConnectionId, mStreamId);
    }

    /** The stream has stopped: drops its frames and tells the listener. */
    void stop() {
        synchronized (this) {
            // STOP is set before the clear, so concurrent writes are dropped rather than queued
            // after it.
            mState = STATE.STOP;
            mFrames.clear();
            // With no last frame, startTs and endTs report zero.
            mLastRead = null;
        }
        mMetrics.onEnd();
        StreamListener listener = listener();
        if (listener != null) {
            listener.onBufferRelease(this);
        }
    }

    private StreamListener listener() {
        return ConnectionManager.INSTANCE.getStreamListener(mConnectionId);
    }
}
