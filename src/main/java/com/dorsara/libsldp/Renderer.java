package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/** What the audio and video renderers share: a MediaCodec decoder fed from a StreamBuffer on a
 * thread of its own. */
abstract class Renderer implements Runnable {
    private static final String TAG = "Renderer";
    /**
     * 10 ms in microseconds, as MediaCodec takes it; bounds the waits for both input and output
     * buffers.
     */
    private static final long TIMEOUT_US = 10_000;

    MediaCodec mCodec;
    Player mListener;
    StreamBuffer mStreamBuffer;
    CodecData mCodecData;
    volatile boolean mRunning;
    // The first and latest pts of the decoder's output.
    long mFirstPtsUs = -1;
    /**
     * Volatile because the decoding thread writes it and other threads may read it.
     */
    volatile long mLastPtsUs = -1;
    private Thread mThread;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    void setListener(Player listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer streamBuffer) {
        mStreamBuffer = streamBuffer;
    }

    void setCodecData(CodecData codecData) {
        mCodecData = codecData;
    }

    /** Tells the player of this renderer's state. */
    abstract void onStateChanged(RENDER_STATE state);

    /** Feeds the next frame to the decoder; false when none could be fed. */
    abstract boolean queueInput();

    /** A decoded buffer of the decoder's output. */
    abstract void onOutput(int index, MediaCodec.BufferInfo info) throws InterruptedException;

    void onFailure(RuntimeException e) {
    }

    /** The decoder's output format has changed. */
    void onOutputFormatChanged(MediaFormat format) {
    }

    void start() {
        mCodec.start();
        // Must be set before the thread starts, or run() leaves its loop at once.
        mRunning = true;
        mThread = new Thread(this, getClass().getSimpleName());
        mThread.start();
        onStateChanged(RENDER_STATE.STARTED);
    }

    @Override
    public void run() {
        try {
            while (mRunning) {
                boolean fed = queueInput();
                // After feeding input, output is polled without waiting so the decoder keeps being
                // fed; with nothing fed, it waits up to TIMEOUT_US.
                int index = mCodec.dequeueOutputBuffer(mInfo, fed ? 0 : TIMEOUT_US);
                // Codec config output holds no frame, so it is released without rendering.
                if (index >= 0 && (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mCodec.releaseOutputBuffer(index, false);
                } else if (index >= 0) {
                    // -1 means no output yet; the first output pts is the base for getConsumedMs.
                    if (mFirstPtsUs == -1) {
                        mFirstPtsUs = mInfo.presentationTimeUs;
                    }
                    mLastPtsUs = mInfo.presentationTimeUs;
                    onOutput(index, mInfo);
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormatChanged(mCodec.getOutputFormat());
                } else if (!fed && index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Neither input nor output moved, so back off 5 ms rather than spin.
                    Thread.sleep(5);
                }
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag; release() interrupts this thread to stop it.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // Once release() has cleared mRunning, a codec exception is expected and is not
            // reported as a failure.
            if (mRunning) {
                Log.e(TAG, Log.getStackTraceString(e));
                onFailure(e);
                onStateChanged(RENDER_STATE.FAILED);
            }
        }
    }

    /** Media time handed to the output so far, from the first frame. */
    long getConsumedMs() {
        // Example: first pts 2,000,000 µs and latest 5,500,000 µs give 3500 ms.
        return mLastPtsUs < 0 ? 0 : (mLastPtsUs - mFirstPtsUs) / 1000;
    }

    /** Queues one input buffer; false if the decoder has none free in time. */
    boolean queue(byte[] data, long ptsUs, int flags) {
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = mCodec.getInputBuffer(index);
        // Resets position and limit before the put; a frame larger than the buffer throws.
        input.clear();
        input.put(data);
        mCodec.queueInputBuffer(index, 0, data.length, ptsUs, flags);
        return true;
    }

    void release() {
        // Cleared before the interrupt so both the loop and its catch see the stop.
        mRunning = false;
        if (mThread != null) {
            mThread.interrupt();
            try {
                // Waits at most 500 ms; the codec is stopped after that whether or not the thread
                // has ended.
                mThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException ignored) {
                // not started
            }
            mCodec.release();
            mCodec = null;
        }
    }
}
