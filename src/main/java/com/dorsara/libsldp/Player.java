package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What PlayerV16 and PlayerV23 share: settings, streams, renderers and listener calls. */
abstract class Player {
    private static final String TAG = "Player";

    private final Handler mHandler;
    private SldpPlayer.PlayerListener mListener;
    volatile SldpPlayer.PLAYBACK_STATE mState = SldpPlayer.PLAYBACK_STATE.BUFFERING;
    SldpPlayer.MODE mMode = SldpPlayer.MODE.AUDIO_VIDEO;
    int mBufferingMs;
    int mThresholdMs;
    Surface mSurface;
    float mGain = 1f;
    private boolean mSteadyMode;
    int mMaxWidth;
    int mMaxHeight;

    StreamBuffer mVideoStream;
    StreamBuffer mAudioStream;
    VideoRenderer mVideoRenderer;
    AudioRenderer mAudioRenderer;
    RENDER_STATE mVideoRenderState;
    RENDER_STATE mAudioRenderState;
    AudioTrack mAudioTrack;

    // Stream pts at which rendering starts, and the real times of the first and latest render.
    long mRenderStartPtsMs = -1;
    long mRenderStartRealTimeNs = -1;
    long mRenderRealTimeNs;

    Player(Handler handler) {
        mHandler = handler;
    }

    Handler getHandler() {
        return mHandler;
    }

    void setListener(SldpPlayer.PlayerListener listener) {
        mListener = listener;
    }

    void setBuffering(int bufferingMs) {
        mBufferingMs = bufferingMs;
    }

    void setThreshold(int thresholdMs) {
        mThresholdMs = thresholdMs;
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    void setMode(SldpPlayer.MODE mode) {
        mMode = mode;
    }

    void setSteadyMode(boolean steadyMode) {
        mSteadyMode = steadyMode;
    }

    boolean isSteadyMode() {
        return mSteadyMode;
    }

    void setMaxVideoSize(SldpPlayer.Size size) {
        mMaxWidth = size.width;
        mMaxHeight = size.height;
    }

    void setVolume(float gain) {
        mGain = gain;
        if (mAudioTrack != null) {
            mAudioTrack.setVolume(gain);
        }
    }

    float getVolume() {
        return mGain;
    }

    /** Whether the video decoder can switch streams without being rebuilt. */
    boolean isAdaptive() {
        StreamBuffer video = mVideoStream;
        return video != null && video.getCodecData() != null
                && VideoRenderer.supportsAdaptive(video.getCodecData().getMimeType());
    }

    void notifyOnStateChange(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status) {
        notifyOnStateChange(state, status, "");
    }

    void notifyOnStateChange(final SldpPlayer.PLAYBACK_STATE state, final SldpPlayer.STATUS status,
                             final String reason) {
        Log.d(TAG, "onPlaybackStateChanged: " + state + " " + status);
        mState = state;
        final SldpPlayer.PlayerListener listener = mListener;
        if (listener == null || listener.getHandler() == null) {
            return;
        }
        listener.getHandler().post(() -> listener.onPlaybackStateChanged(state, status, reason));
    }

    void updateRenderRealTime() {
        mRenderRealTimeNs = System.nanoTime();
        if (mRenderStartRealTimeNs == -1) {
            mRenderStartRealTimeNs = mRenderRealTimeNs;
        }
    }

    /** Runs the release steps on the player's handler and waits for them, at most one second. */
    void release(Runnable steps) {
        mListener = null;
        if (Looper.myLooper() == mHandler.getLooper()) {
            steps.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        if (mHandler.post(() -> {
            steps.run();
            done.countDown();
        })) {
            try {
                done.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    void initAndRunAudioRenderer() {
        mAudioRenderer.setListener(this);
        mAudioRenderer.setStreamBuffer(mAudioStream);
        mAudioRenderer.setCodecData(mAudioStream.getCodecData());
        mAudioRenderer.setStartPtsMs(mRenderStartPtsMs);
        try {
            mAudioRenderer.prepare();
            mAudioRenderer.start();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR,
                    e.getMessage());
        }
    }

    void releaseVideoRenderer() {
        if (mVideoRenderer != null) {
            mVideoRenderer.release();
            mVideoRenderer = null;
        }
    }

    void releaseAudioRenderer() {
        if (mAudioRenderer != null) {
            mAudioRenderer.release();
            mAudioRenderer = null;
        }
    }

    abstract void playVideo(StreamBuffer buffer);

    abstract void playLowestVideo(StreamBuffer buffer);

    abstract void playAudio(StreamBuffer buffer);

    abstract void startAudioRenderer();

    abstract void verifyStarvation();

    abstract void release();

    public abstract void onVideoRenderStateChanged(RENDER_STATE state);

    public abstract void onAudioRenderStateChanged(RENDER_STATE state);
}
