/*
 * Plays an audio stream, a video stream or both, decoding through an AudioRenderer and a
 * VideoRenderer and doing setup work in runnables posted to the handler. playVideo and playAudio
 * hand in stream buffers. Once a renderer reports STARTED, a start gate polls until enough data is
 * cached and then begins playback. For video, a TimeAnimator tick reads the audio clock, or its
 * own elapsed time when there is no audio, and renders or drops decoded frames waiting in a queue;
 * audio alone is watched by a 100 ms runnable. Both paths record rendered positions, which
 * verifyStarvation compares with elapsed real time to report NO_DATA.
 */
package com.dorsara.libsldp;

import android.animation.TimeAnimator;
import android.os.Handler;
import android.util.Log;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

class PlayerV16 extends Player {

    private static final String TAG = "PlayerV16";

    /**
     * Presentation time of the last frame released from the queue, rendered or dropped, relative
     * to mRenderStartPtsMs; verifyStarvation treats it as how far video has played.
     */
    private long mVideoRenderPtsMs;
    /**
     * Last audio clock reading in ms, taken by the video tick or by the audio starvation watch.
     */
    private long mAudioRenderPositionMs;

    /**
     * Decoded frames handed out by the VideoRenderer, in order; the concurrent queue lets the
     * renderer add items while the render tick peeks at and removes the head.
     */
    private final Queue<RenderItem> mAvailableVideoBuffers = new ConcurrentLinkedQueue<>();

    PlayerV16(Handler h) {
        super(h);
    }

    /**
     * Not final because release ends it and sets it to null, which the start gate and the
     * stream-switch runnable check so that they do nothing afterwards.
     */
    private TimeAnimator mTimeAnimator = new TimeAnimator();

    /**
     * Start gate for video playback, posted when a renderer reports STARTED (the audio renderer in
     * AUDIO_VIDEO mode, the video renderer in VIDEO_ONLY mode); it reposts itself until it starts
     * playback or mState leaves UPDATING_VIDEO.
     */
    private final Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            if (mState == SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO &&
                    mVideoStream != null &&
                    mVideoRenderer != null &&
                    mTimeAnimator != null) {
                long retryAfter = 100L;
                boolean shouldStart;
                // In steady mode playback starts once the deviation at the first cached sample
                // drops under C.STEADY_MIN_DEVIATION; otherwise the wait scales with it, so a
                // deviation of 0.35 retries after 350 ms.
                if (isSteadyMode()) {
                    final double steady = mVideoStream.getDeviationForPlayTime(
                            mVideoStream.startTs().dtsUs());
                    Log.v(TAG, "MaybeStartVideo steady:" + steady);
                    shouldStart = steady < C.STEADY_MIN_DEVIATION;
                    if (!shouldStart) {
                        retryAfter = (long) (1000.0 * steady);
                    }
                } else {
                    // Otherwise playback starts when the cached span covers mBufferingMs: with dts
                    // running from 10500 to 12000 ms the cache is 1500 ms, so a 2000 ms target
                    // waits another 100 ms.
                    final long cacheAmount = mVideoStream.endTs().dtsMs() -
                            mVideoStream.startTs().dtsMs();
                    Log.d(TAG, String.format("Video cache %dms", cacheAmount));
                    shouldStart = cacheAmount >= mBufferingMs;
                }
                if (shouldStart) {
                    // The animator drives per-frame rendering, and the audio track is started in
                    // the same step as the animator, whose clock the tick reads in AUDIO_VIDEO
                    // mode.
                    mTimeAnimator.setTimeListener(mVideoRenderRoutine);
                    mTimeAnimator.start();
                    if (mAudioTrack != null) {
                        mAudioTrack.play();
                    }
                    notifyOnStateChange(
                            SldpPlayer.PLAYBACK_STATE.PLAYING,
                            SldpPlayer.STATUS.SUCCESS);
                } else {
                    getHandler().postDelayed(mMaybeStartVideo, retryAfter);
                }
            }
        }
    };

    /**
     * Runs on each animation frame. With audio, the audio renderer's clock is the master, and the
     * tick does nothing until a renderer exists and reports a time other than -1. Without audio,
     * the animator's elapsed time since start serves as the clock.
     */
    private final TimeAnimator.TimeListener mVideoRenderRoutine = new TimeAnimator.TimeListener() {
        @Override
        public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
            long playTime = totalTime;
            if (mMode == SldpPlayer.MODE.AUDIO_VIDEO) {
                if (mAudioRenderer == null) {
                    return;
                }
                playTime = mAudioRenderer.getAudioTimeMs();
                if (playTime == -1) {
                    return;
                }
                pushVideo(playTime);
                mAudioRenderPositionMs = playTime;
            } else {
                pushVideo(totalTime);
            }
            // Starvation is checked only after a frame push, so it sees the positions that were
            // just updated.
            updateRenderRealTime();
            verifyStarvation();
        }
    };

    /**
     * The first video buffer becomes the stream and sets the render start pts; a later buffer
     * replaces it only when the current renderer is adaptive, and is cancelled otherwise.
     * Audio-only mode cancels every buffer.
     */
    @Override
    void playVideo(final StreamBuffer buffer) {
        if (mMode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.e(TAG, String.format("Ignore %s %s %s",
                    buffer.getStream(), buffer.getType(), mMode));
            buffer.cancel();
            return;
        }
        Log.d(TAG, String.format("Play %s %s %s",
                buffer.getStream(), buffer.getType(), mMode));
        if (mVideoStream != null) {
            if (mVideoRenderer != null && mVideoRenderer.isAdaptive()) {
                // The switch is deferred to the handler and skipped if release has already set the
                // renderer or the animator to null.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoRenderer != null && mTimeAnimator != null) {
                            mVideoRenderer.switchTo(buffer);
                            mVideoStream = buffer;
                            notifyOnStateChange(
                                    SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO,
                                    SldpPlayer.STATUS.SUCCESS);
                        }
                    }
                });
            } else {
                Log.e(TAG, String.format("Ignore switch to %s", buffer.getStream()));
                buffer.cancel();
            }
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mVideoStream = buffer;
                    // The first video sample's pts becomes the zero point for frame timing, and
                    // setting it lets maybeStartAudioRenderer proceed in AUDIO_VIDEO mode.
                    mRenderStartPtsMs = mVideoStream.startTs().ptsMs();
                    startVideoRenderer();
                    notifyOnStateChange(
                            SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO,
                            SldpPlayer.STATUS.SUCCESS);
                }
            });
        }
    }

    @Override
    void playLowestVideo(StreamBuffer buffer) {
    }

    @Override
    void release() {
        // Ending the animator first stops render ticks before the renderers and the audio track
        // they read are released.
        release(new Runnable() {
            @Override
            public void run() {
                if (mTimeAnimator != null) {
                    mTimeAnimator.end();
                    mTimeAnimator = null;
                }
                releaseVideoRenderer();
                releaseAudioRenderer();
                if (mAudioTrack != null) {
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
            }
        });
    }

    /**
     * Builds and starts a VideoRenderer for mVideoStream that sends decoded frames to
     * mAvailableVideoBuffers and reports through onVideoRenderStateChanged. It requires codec data
     * and throws without it; failures in prepare or start become FAILED with CODEC_ERROR instead
     * of propagating.
     */
    private void startVideoRenderer() {
        if (mVideoStream.getCodecData() == null) {
            throw new RuntimeException();
        }
        mVideoRenderer = new VideoRenderer();
        mVideoRenderer.setListener(this);
        mVideoRenderer.setStreamBuffer(mVideoStream);
        mVideoRenderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
        mVideoRenderer.setCodecData(mVideoStream.getCodecData());
        mVideoRenderer.setSurface(mSurface);
        mVideoRenderer.setVideoOut(mAvailableVideoBuffers);
        try {
            mVideoRenderer.prepare();
            mVideoRenderer.start();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            notifyOnStateChange(
                    SldpPlayer.PLAYBACK_STATE.FAILED,
                    SldpPlayer.STATUS.CODEC_ERROR,
                    e.getMessage());
        }
    }

    @Override
    public void onVideoRenderStateChanged(RENDER_STATE state) {
        mVideoRenderState = state;
        // Only VIDEO_ONLY starts the video gate here; in AUDIO_VIDEO mode the gate waits for the
        // audio renderer's STARTED.
        switch (state) {
            case STARTED: {
                switch (mMode) {
                    case VIDEO_ONLY: {
                        getHandler().post(mMaybeStartVideo);
                    }
                    break;
                }
            }
            break;
            case FAILED:
                notifyOnStateChange(
                        SldpPlayer.PLAYBACK_STATE.FAILED,
                        SldpPlayer.STATUS.CODEC_ERROR);
                break;
        }
    }

    /**
     * Keeps dropping late frames until pushVideoFrame renders one, finds a frame that is not yet
     * due, or finds the queue empty.
     */
    private void pushVideo(long renderTimeMs) {
        while (!pushVideoFrame(renderTimeMs)) {
        }
    }

    private boolean pushVideoFrame(long renderTimeMs) {
        RenderItem item = mAvailableVideoBuffers.peek();
        if (item != null) {
            // The frame's time relative to the start is compared with the play clock. With a start
            // pts of 5000 and a frame at 5400: at play time 800 the drift is -400, so in
            // AUDIO_VIDEO mode the frame is dropped; at 500 the drift is -100 and the frame is
            // rendered; at 300 it is not due and stays queued. In steady mode the deviation is
            // only logged.
            long drift = item.presentationTimeMs - mRenderStartPtsMs - renderTimeMs;
            if (isSteadyMode()) {
                long videoPtsUs = item.presentationTimeMs * 1000L;
                final double steady = mVideoStream.getDeviationForPlayTime(videoPtsUs);
                Log.v(TAG, "Steady difference:" + steady);
            }
            if (drift < -300L && mMode == SldpPlayer.MODE.AUDIO_VIDEO) {
                // Resync: drop the late frame and check the next one.
                Log.d(TAG, "Drift=" + drift + "ms " + "presentationTimeMs=" +
                        item.presentationTimeMs);
                releaseOutputBuffer(item, false /* render */);
                return false;
            } else if (item.presentationTimeMs - mRenderStartPtsMs < renderTimeMs) {
                // Frame should have been rendered before now.
                releaseOutputBuffer(item, true /* render */);
            }
        }
        // Only a dropped frame returns false, above; true stops pushVideo. At most one due frame
        // is rendered per tick, so frames never pile up on the surface.
        return true;
    }

    private void releaseOutputBuffer(RenderItem item, boolean render) {
        // Must be called with the queue's head, since remove() drops the head rather than item
        // itself; the position is updated for dropped frames too.
        mAvailableVideoBuffers.remove();
        mVideoRenderer.releaseBuffer(item, render);
        mVideoRenderPtsMs = item.presentationTimeMs - mRenderStartPtsMs;
    }

    @Override
    void playAudio(final StreamBuffer buffer) {
        if (mMode == SldpPlayer.MODE.VIDEO_ONLY) {
            Log.e(TAG, String.format("Ignore %s %s %s",
                    buffer.getStream(), buffer.getType(), mMode));
            buffer.cancel();
            return;
        }
        Log.d(TAG, String.format("Play %s %s %s", buffer.getStream(), buffer.getType(), mMode));
        // Switching audio streams stops the starvation watch and posts a reset ahead of the new
        // start. Handler posts run in order, so the old renderer is released and the real-time
        // start is cleared before the new stream is set.
        if (mAudioStream != null) {
            getHandler().removeCallbacks(mAudioStarvationWatch);
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    releaseAudioRenderer();
                    // With video, the video gate plays the new audio track, and it waits for
                    // UPDATING_VIDEO; audio alone waits in BUFFERING.
                    mState = mMode == SldpPlayer.MODE.AUDIO_VIDEO
                            ? SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO : SldpPlayer.PLAYBACK_STATE.BUFFERING;
                    mRenderStartRealTimeNs = -1;
                }
            });
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                mAudioStream = buffer;
                // VIDEO_ONLY never reaches this switch because of the check at the top.
                switch (mMode) {
                    case AUDIO_ONLY:
                        startAudioRenderer();
                        break;
                    case AUDIO_VIDEO:
                        maybeStartAudioRenderer();
                        break;
                }
            }
        });
    }

    /**
     * Polls every 100 ms until playVideo has set the render start pts, which is treated as unknown
     * while it is -1.
     */
    private void maybeStartAudioRenderer() {
        // In AUDIO_VIDEO mode start audio renderer only when stream
        // starting time is known by video renderer
        if (mRenderStartPtsMs != -1) {
            startAudioRenderer();
        } else {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeStartAudioRenderer();
                }
            }, 100);
        }
    }

    @Override
    void startAudioRenderer() {
        mAudioRenderer = new AudioRenderer();
        initAndRunAudioRenderer();
        // Steady mode sets the renderer's buffering to 250 after the renderer has been initialized
        // and run.
        if (isSteadyMode()) {
            mAudioRenderer.setBuffering(250);
        }
    }

    @Override
    public void onAudioRenderStateChanged(RENDER_STATE state) {
        mAudioRenderState = state;
        switch (state) {
            // On INITIALIZED, keep the renderer's AudioTrack, which the start gates play, and
            // apply the stored gain to it.
            case INITIALIZED: {
                if (mAudioRenderer != null) {
                    mAudioTrack = mAudioRenderer.getAudioTrack();
                    setVolume(mGain);
                }
            }
            break;
            // On STARTED, audio alone uses the audio gate; with video, the video gate also starts
            // the audio track.
            case STARTED: {
                switch (mMode) {
                    case AUDIO_ONLY: {
                        getHandler().post(mMaybeStartAudio);
                    }
                    break;
                    case AUDIO_VIDEO: {
                        getHandler().post(mMaybeStartVideo);
                    }
                    break;
                }
            }
            break;
            case FAILED:
                notifyOnStateChange(
                        SldpPlayer.PLAYBACK_STATE.FAILED,
                        SldpPlayer.STATUS.CODEC_ERROR,
                        mAudioRenderer != null ? mAudioRenderer.getErrorMessage() : "");
                break;
        }
    }

    /**
     * Audio-only start gate: it applies the same cache and steady tests as the video gate, but
     * plays only the AudioTrack and then begins the 100 ms starvation watch. It proceeds only
     * while mState is BUFFERING.
     */
    private final Runnable mMaybeStartAudio = new Runnable() {
        @Override
        public void run() {
            if (mState == SldpPlayer.PLAYBACK_STATE.BUFFERING &&
                    mAudioStream != null &&
                    mAudioRenderer != null &&
                    mAudioTrack != null) {
                long retryAfter = 100L;
                boolean shouldStart;
                if (isSteadyMode()) {
                    final double steady = mAudioStream.getDeviationForPlayTime(
                            mAudioStream.startTs().dtsUs());
                    Log.v(TAG, "MaybeStartAudio steady:" + steady);
                    shouldStart = steady < C.STEADY_MIN_DEVIATION;
                    if (!shouldStart) {
                        retryAfter = (long) (1000.0 * steady);
                    }
                } else {
                    final long cacheAmount = mAudioStream.endTs().dtsMs() -
                            mAudioStream.startTs().dtsMs();
                    Log.d(TAG, String.format("Audio cache %dms", cacheAmount));
                    shouldStart = cacheAmount >= mBufferingMs;
                }
                if (shouldStart) {
                    mAudioTrack.play();
                    notifyOnStateChange(
                            SldpPlayer.PLAYBACK_STATE.PLAYING,
                            SldpPlayer.STATUS.SUCCESS);
                    getHandler().postDelayed(
                            mAudioStarvationWatch,
                            100L);
                } else {
                    getHandler().postDelayed(mMaybeStartAudio, retryAfter);
                }
            }
        }
    };

    /**
     * Stands in for the render tick when there is audio only: every 100 ms it samples the audio
     * clock and checks starvation, stopping when the audio renderer is gone or when playAudio
     * removes it.
     */
    private final Runnable mAudioStarvationWatch = new Runnable() {
        @Override
        public void run() {
            if (mAudioRenderer == null) {
                return;
            }
            mAudioRenderPositionMs = mAudioRenderer.getAudioTimeMs();
            updateRenderRealTime();
            verifyStarvation();
            getHandler().postDelayed(
                    mAudioStarvationWatch,
                    100L);
        }
    };

    @Override
    void verifyStarvation() {
        // Reports NO_DATA when the real time since render start runs ahead of a rendered position
        // by more than mThresholdMs. For example, 3000 ms elapsed with audio at 2000 ms and a 500
        // ms threshold fails, logging -1000 ms. Audio and video are checked separately, so both
        // can report in one call.
        long elapsedRealtimeMs = TimeUnit.NANOSECONDS.toMillis(
                mRenderRealTimeNs - mRenderStartRealTimeNs);

        if (mAudioStream != null) {
            long audioEndMs = mAudioRenderPositionMs;
            long elapsedAudioMs = audioEndMs - elapsedRealtimeMs;
            if (elapsedRealtimeMs > audioEndMs + mThresholdMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No audio data %dms", elapsedAudioMs));
                notifyStarvation();
            }
        }

        if (mVideoStream != null) {
            long videoEndMs = mVideoRenderPtsMs;
            long elapsedVideoMs = videoEndMs - elapsedRealtimeMs;
            if (elapsedRealtimeMs > videoEndMs + mThresholdMs) {
                Log.e(TAG, String.format(Locale.ENGLISH, "No video data %dms", elapsedVideoMs));
                notifyStarvation();
            }
        }
    }

    private void notifyStarvation() {
        // The report is skipped while mState is already FAILED, so later checks do not notify
        // again.
        if (mState != SldpPlayer.PLAYBACK_STATE.FAILED) {
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.NO_DATA);
        }
    }
}
