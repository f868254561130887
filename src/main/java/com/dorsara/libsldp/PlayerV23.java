/*
 * Plays an SLDP stream on API 23 and later using android MediaSync to pace output. Decoded video
 * goes through an input surface that MediaSync creates, and the same MediaSync is handed to
 * AudioRendererV23. playVideo and playAudio post their work to the player handler. Once the
 * renderers start, the render-state callbacks call startPlayback. startPlayback schedules
 * mProgressWatch, which tracks position, buffer levels and starvation, and in steady mode
 * mSteadyCheck, which varies playback speed to keep drift small. All shared fields are touched on
 * that handler, and release nulls mSync, which makes both loops stop.
 */
package com.dorsara.libsldp;

import android.annotation.TargetApi;
import android.media.MediaSync;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/** @exclude */
@TargetApi(23)
class PlayerV23 extends Player {
    private final static String TAG = "PlayerV23";
    /**
     * Created with the player; once release sets it to null the public play methods throw
     * IllegalStateException, while the periodic runnables return without reposting.
     */
    private MediaSync mSync = new MediaSync();
    private Surface mInputSurface;
    /**
     * -1 means no MediaSync timestamp has been seen yet; the first anchor media time becomes the
     * origin of mRenderPositionMs.
     */
    private long mStartMediaTimeUs = -1;
    /**
     * Media milliseconds played since that origin, compared with elapsed real time in
     * verifyStarvation.
     */
    private long mRenderPositionMs;
    /**
     * Speed most recently applied through changePlaybackRate; startPlayback and release set
     * MediaSync speed directly without updating it.
     */
    private float mSpeed = 1.0f;
    /**
     * Speed before the last adjustment, used by adjustPlaybackRate to keep a rate that was just
     * chosen.
     */
    private float mPrevSpeed = 0.0f;
    /**
     * High-water mark of media time seen by mSteadyCheck, used to spot backward jumps.
     */
    private long lastFramePtsUs = 0;
    /**
     * Media time that must be passed before the next rate adjustment; 0 means no such wait.
     */
    private long nextCheckTimePtsUs = 0;
    /**
     * Consecutive checks with small drift at normal speed; beyond 10 the check interval grows to
     * one second.
     */
    private long mStableCount = 0;
    // Player jump back situations sequence length
    private int mPlayerJumpBackCount = 0;
    /**
     * System.nanoTime of the last change to the jump-back count, which limits how often it can
     * rise or fall.
     */
    private long mPlayerReverseNanoTime = 0;

    PlayerV23(Handler handler) {
        super(handler);
        // Each audio buffer MediaSync hands back has its position and limit reset, and MediaSync
        // errors are only logged on the player handler.
        mSync.setCallback(new MediaSync.Callback() {

            @Override
            public void onAudioBufferConsumed(MediaSync sync, ByteBuffer audioBuffer, int bufferId) {
                ((Buffer) audioBuffer).clear();
            }

        }, null);
        mSync.setOnErrorListener(new MediaSync.OnErrorListener() {

            @Override
            public void onError(MediaSync sync, int what, int extra) {
                Log.e(TAG, "MediaSync.OnError: " + what);
            }

        }, getHandler());
    }


    @Override
    void release() {
        // Speed drops to 0 before the surface is detached and MediaSync released; nulling mSync
        // stops pending progress and steady checks.
        release(new Runnable() {
            @Override
            public void run() {
                releaseVideoRenderer();
                releaseAudioRenderer();
                if (mInputSurface != null) {
                    mInputSurface.release();
                }
                if (mSync != null) {
                    mSync.setPlaybackParams(new PlaybackParams().setSpeed(0.f));
                    mSync.setSurface(null);
                    mSync.release();
                    mSync = null;
                }
                if (mAudioTrack != null) {
                    mAudioTrack.release();
                    mAudioTrack = null;
                }
                mVideoStream = null;
                mAudioStream = null;
                Log.d(TAG, "release completed");
            }
        });
    }


    @Override
    void playLowestVideo(final StreamBuffer buffer) {
        // Only logs in audio-only mode; in other modes the buffer is not used here and, unlike
        // playVideo, is never cancelled.
        if (mMode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
            return;
        }
    }


    @Override
    void playVideo(final StreamBuffer buffer) {
        if (mSync == null) {
            throw new IllegalStateException();
        }
        if (mMode == SldpPlayer.MODE.AUDIO_ONLY) {
            Log.v(TAG, "Ignore video stream");
            buffer.cancel();
            return;
        }
        Log.d(TAG, "playVideo: " + buffer.getStream());
        notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.UPDATING_VIDEO, SldpPlayer.STATUS.SUCCESS);
        // With a video stream already playing, a new buffer is adopted only by an adaptive
        // renderer; otherwise it is ignored and mVideoStream keeps the old one.
        if (mVideoStream != null) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mVideoRenderer != null && mVideoRenderer.isAdaptive()) {
                        mVideoRenderer.switchTo(buffer);
                        mVideoStream = buffer;
                    }
                }
            });
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    playVideoInternal(buffer);
                }
            });
        }
    }


    private void playVideoInternal(StreamBuffer buffer) {
        Log.d(TAG, "playVideoInternal:" + buffer.getStream());
        // Only the first video buffer fixes the render start time.
        if (mVideoStream == null) {
            mRenderStartPtsMs = buffer.startTs().ptsMs();
        }
        mVideoStream = buffer;
        prepareVideoRenderer();
        // Audio-video start needs both streams, so whichever of this and playAudioInternal runs
        // second starts the audio renderer; audio-only never gets here because playVideo returns
        // early, hence the throw.
        switch (mMode) {
            case VIDEO_ONLY:
                getHandler().post(mMaybeStartVideo);
                break;
            case AUDIO_VIDEO:
                if (mAudioStream != null) {
                    startAudioRenderer();
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    private final Runnable mMaybeStartVideo = new Runnable() {
        @Override
        public void run() {
            // Reposts itself until the renderer exists. In steady mode it waits for the first
            // frame's deviation to drop to 0.1 s, retrying after that many seconds, so 0.35 s
            // means a retry in 350 ms. Otherwise it waits until the buffered DTS span reaches
            // mBufferingMs, so an 800 ms span against 1000 ms retries in 100 ms.
            if (mVideoRenderer == null) {
                // video render didn't start preparation yet
                getHandler().postDelayed(mMaybeStartVideo, 100);
            } else if (isSteadyMode()) {
                double deviationSec = mVideoStream.getDeviationForPlayTime(mVideoStream.startTs().ptsUs());
                Log.v(TAG, "MaybeStartVideo steady:" + deviationSec);
                if (deviationSec > 0.1) {
                    getHandler().postDelayed(mMaybeStartVideo, (long) (deviationSec * 1000));
                } else {
                    mVideoRenderer.start();
                }
            } else {
                long hasDuration = mVideoStream.endTs().dtsMs() - mVideoStream.startTs().dtsMs();
                Log.d(TAG, "hasDuration(ms.)=" + hasDuration + " buffering(ms.)=" + mBufferingMs);
                if (hasDuration >= mBufferingMs) {
                    mVideoRenderer.start();
                } else {
                    getHandler().postDelayed(mMaybeStartVideo, 100);
                }
            }
        }
    };

    private void prepareVideoRenderer() {
        // MediaSync needs its output surface before createInputSurface; the renderer then decodes
        // into that input surface, and a prepare failure is reported as FAILED with CODEC_ERROR
        // instead of being thrown.
        if (mVideoStream.getCodecData() == null) {
            throw new IllegalArgumentException();
        }
        mSync.setSurface(mSurface);
        mInputSurface = mSync.createInputSurface();
        mVideoRenderer = new VideoRendererV23();
        mVideoRenderer.setListener(this);
        mVideoRenderer.setStreamBuffer(mVideoStream);
        mVideoRenderer.setMaxVideoSize(mMaxWidth, mMaxHeight);
        mVideoRenderer.setCodecData(mVideoStream.getCodecData());
        mVideoRenderer.setSurface(mInputSurface);
        try {
            mVideoRenderer.prepare();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, e.getMessage());
        }
    }

    @Override
    void startAudioRenderer() {
        // Each call builds a fresh audio renderer bound to the shared MediaSync.
        mAudioRenderer = new AudioRendererV23();
        ((AudioRendererV23) mAudioRenderer).setMediaSync(mSync);
        initAndRunAudioRenderer();
    }


    @Override
    void playAudio(final StreamBuffer buffer) {
        if (mSync == null) {
            throw new IllegalStateException();
        }
        if (mMode == SldpPlayer.MODE.VIDEO_ONLY) {
            Log.v(TAG, "Ignore audio stream");
            buffer.cancel();
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                playAudioInternal(buffer);
            }
        });
    }


    private void playAudioInternal(StreamBuffer buffer) {
        // In audio-video mode the renderer waits for video, so an audio buffer arriving first only
        // stores the stream.
        mAudioStream = buffer;
        switch (mMode) {
            case AUDIO_VIDEO:
                if (mVideoStream != null) {
                    startAudioRenderer();
                }
                break;
            case AUDIO_ONLY:
                // audio-only scenario
                startAudioRenderer();
                break;
            default:
                throw new IllegalStateException();
        }
    }


    /**
     * Adjust playback rate
     *
     * @param deviationSec
     * @return suggested time before next check
     */
    private int adjustPlaybackRate(final double deviationSec, int checkNextInMs) {
        // Picks a speed from the drift band. For example, 0.3 s gives 0.5x with the next check in
        // 600 ms, -0.7 s gives 2x in 700 ms, -0.3 s gives 1.5x in 450 ms, and -2 s gives 2x in
        // 2000 ms capped to 1000. Drift inside ±C.STEADY_MIN_DEVIATION at normal speed only bumps
        // mStableCount.
        if (mStableCount < 10) {
            Log.v(TAG, "Time deviation " + deviationSec + "  speed[-2]=" + mPrevSpeed + ",[-1]=" + mSpeed);
        }
        // do not change rate in stable diff range if a media has normal speed is
        long nextCheckInMs = 100;
        // Any speed within 0.01 of 1 counts as normal.
        float playRate = Math.abs(mSpeed - 1) < 0.01 ? 1 : mSpeed;
        if (Math.abs(deviationSec) < C.STEADY_MIN_DEVIATION && Math.abs(playRate - 1) < 0.01) {
            // drift is already small
            mStableCount++;
            mPrevSpeed = 1;
            return mStableCount > 10 ? 1000 : 100;
        }
        if (deviationSec > C.STEADY_MIN_DEVIATION) {
            playRate = 0.5f;
            if (deviationSec > 0.1) {
                nextCheckInMs = Math.round(2000.0 * deviationSec);
            } else {
                nextCheckInMs = checkNextInMs;
            }

        } else if (deviationSec < -0.5) {
            playRate = 2.0f;
            nextCheckInMs = Math.round(-1000.0 * deviationSec);
        } else if (deviationSec < -0.1) {
            playRate = 1.5f;
            nextCheckInMs = Math.round(-1500.0 * deviationSec);
        } else if (deviationSec < -C.STEADY_MIN_DEVIATION) {
            playRate = 1.25f;
            nextCheckInMs = checkNextInMs;
        } else {
            playRate = 1.0f;
        }
        // When the speed has just changed and the drift is already under 0.1 s, the current speed
        // is kept instead of the band's non-1 choice.
        if (mPrevSpeed != mSpeed && Math.abs(deviationSec) < 0.1 && playRate != 1) {
            // rate looks good to play all the time
            playRate = mSpeed;
        }
        mPrevSpeed = mSpeed;
        changePlaybackRate(playRate);
        mStableCount = 0;

        // Whatever the drift, the wait before the next check never exceeds one second.
        if (nextCheckInMs > 1000) {
            nextCheckInMs = 1000;
        }
        if (nextCheckInMs != 100) {
            Log.v(TAG, "Next check in " + nextCheckInMs + " ms");
        }
        return (int) nextCheckInMs;
    }

    private void changePlaybackRate(float speed) {
        // Changes under 0.01 are dropped, so repeated equal choices do not reset MediaSync.
        if (Math.abs(speed - mSpeed) < 0.01) {
            return;
        }
        Log.i(TAG, "changePlaybackRate " + mSpeed + "-> " + speed);
        mSpeed = speed;
        PlaybackParams playParams = new PlaybackParams();
        playParams.setSpeed(mSpeed);
        if (mSpeed != 0.f) {
            // Pitch is set to the speed, so audio pitch shifts with it; pitch is left unset at
            // speed 0.
            playParams.setPitch(mSpeed);
        }
        mSync.setPlaybackParams(playParams);
    }

    private void startPlayback() {
        // Speed 1 starts the MediaSync clock; the steady loop runs only in steady mode.
        mSync.setPlaybackParams(new PlaybackParams().setSpeed(1.f));
        notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.PLAYING, SldpPlayer.STATUS.SUCCESS);
        getHandler().post(mProgressWatch);
        if (isSteadyMode()) {
            getHandler().post(mSteadyCheck);
        }
    }


    @Override
    public void onVideoRenderStateChanged(RENDER_STATE state) {
        mVideoRenderState = state;
        // In audio-video mode video is started after audio via mMaybeStartVideo, so the video
        // STARTED event is what begins playback there.
        switch (state) {
            case STARTED:
                startPlayback();
                break;
            case FAILED:
                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR);
                break;
        }
    }


    @Override
    public void onAudioRenderStateChanged(RENDER_STATE state) {
        mAudioRenderState = state;
        switch (state) {
            case STARTED:
                // Audio start in audio-video mode only schedules the video start check; audio-only
                // mode begins playback at once.
                switch (mMode) {
                    case AUDIO_VIDEO:
                        getHandler().post(mMaybeStartVideo);
                        break;
                    case AUDIO_ONLY:
                        startPlayback();
                        break;
                    default:
                        throw new IllegalStateException();
                }
                break;
            case FAILED:
                notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.FAILED, SldpPlayer.STATUS.CODEC_ERROR, mAudioRenderer != null ? mAudioRenderer.getErrorMessage() : "");
                break;
            case INITIALIZED:
                // The AudioTrack is kept for volume control and release, and the current gain is
                // reapplied.
                if (mAudioRenderer != null) {
                    mAudioTrack = mAudioRenderer.getAudioTrack();
                    setVolume(mGain);
                }
                break;
        }
    }


    @Override
    void verifyStarvation() {
        // Media position is compared with elapsed real time, for example 4200 ms played after 5000
        // ms gives 800 ms. Only speed 1 is checked, because rate changes make the two diverge on
        // purpose, and the audio stream is signalled before video.
        long deltaMs = Math.abs(mRenderPositionMs - TimeUnit.NANOSECONDS
                .toMillis(mRenderRealTimeNs - mRenderStartRealTimeNs));
        if (deltaMs > mThresholdMs && mSpeed == 1) {
            Log.w(TAG, "verifyStarvation delta = " + deltaMs);
            Log.w(TAG, "renderPosition: " + mRenderPositionMs + " renderRealTime: "
                    + (mRenderRealTimeNs - mRenderStartRealTimeNs) / 1000000);
            if (mAudioStream != null) {
                mAudioStream.signalStarvation();
            } else if (mVideoStream != null) {
                mVideoStream.signalStarvation();
            }
            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.BUFFERING, SldpPlayer.STATUS.SUCCESS);
        }
    }

    private final Runnable mProgressWatch = new Runnable() {

        @Override
        public void run() {
            if (mSync == null) {
                return;
            }
            // Polls every 100 ms until MediaSync has a timestamp, then once a second; decoder
            // buffer level is consumed milliseconds minus render position.
            MediaTimestamp timestamp = mSync.getTimestamp();
            if (timestamp != null) {
                if (mStartMediaTimeUs == -1) {
                    mStartMediaTimeUs = timestamp.getAnchorMediaTimeUs();
                }
                mRenderPositionMs = TimeUnit.MICROSECONDS.toMillis(timestamp.getAnchorMediaTimeUs()
                        - mStartMediaTimeUs);
                if (mVideoRenderer != null && mVideoStream != null) {
                    long consumedMs = mVideoRenderer.getConsumedMs();
                    mVideoStream.metrics().setDecoderBufferLvl(consumedMs - mRenderPositionMs);
                }
                if (mAudioRenderer != null && mAudioStream != null) {
                    long consumedMs = mAudioRenderer.getConsumedMs();
                    mAudioStream.metrics().setDecoderBufferLvl(consumedMs - mRenderPositionMs);
                }
                updateRenderRealTime();
                verifyStarvation();
            }
            getHandler().postDelayed(this, timestamp == null ? 100 : 1000);
        }
    };


    private final Runnable mSteadyCheck = new Runnable() {

        @Override
        public void run() {
            if (mSync == null) {
                return;
            }
            // -1 means steady mode was given up and the loop ends for good.
            if (mPlayerJumpBackCount == -1) {
                return;
            }
            MediaTimestamp timestamp = mSync.getTimestamp();
            long postpone = 1;
            if (timestamp != null) {
                long framePtsUs = timestamp.getAnchorMediaTimeUs();
                Log.v(TAG, "frame time " + framePtsUs + " (" + (framePtsUs - lastFramePtsUs) + ") speed: " + mSpeed);

                // Until media time passes the scheduled point it just records and repolls after 1
                // ms. A step of -50 ms or less counts as a jump back, counted at most once per 500
                // ms and repolled after 100 ms; a jump seen with five already counted gives up
                // steady mode at speed 1.
                if (framePtsUs < nextCheckTimePtsUs || framePtsUs < lastFramePtsUs) {
                    long step = framePtsUs - lastFramePtsUs;
                    if (step <= -50000) {
                        Log.w(TAG, "Player jump back detected");
                        if (mPlayerJumpBackCount >= 5) {
                            // steady mode does not work on this stream
                            notifyOnStateChange(SldpPlayer.PLAYBACK_STATE.BUFFERING, SldpPlayer.STATUS.STEADY_UNSUPPORTED);
                            changePlaybackRate(1);
                            mPlayerJumpBackCount = -1;
                            return;
                        }
                        long delta = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - mPlayerReverseNanoTime);
                        if (delta >= 500) {
                            mPlayerJumpBackCount++;
                            mPlayerReverseNanoTime = System.nanoTime();
                        }
                        postpone = 100;
                    }
                    // Keeping the maximum means a rewound clock keeps failing this test until it
                    // catches up.
                    lastFramePtsUs = Math.max(framePtsUs, lastFramePtsUs);
                    getHandler().postDelayed(this, postpone);
                    return;
                }

                if (mPlayerJumpBackCount > 0) {
                    // The jump-back count decays by one per 60 s.
                    long delta = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - mPlayerReverseNanoTime);
                    if (delta >= 60) {
                        mPlayerJumpBackCount--;
                        mPlayerReverseNanoTime = System.nanoTime();
                    }
                }

                double offsetSec = 0.0;
                double bufferLevel = 0.0;
                int checkNextInMs = 5;
                // Video drives the check when present, with a 5 ms base interval; audio alone uses
                // 10 ms.
                if (mVideoRenderer != null && mVideoStream != null) {
                    offsetSec = mVideoStream.getDeviationForPlayTime(framePtsUs);
                    bufferLevel = mVideoStream.endTs().ptsUs() - framePtsUs;
                    bufferLevel /= 1e6;
                } else {
                    if (mAudioRenderer != null && mAudioStream != null) {
                        offsetSec = mAudioStream.getDeviationForPlayTime(framePtsUs);
                        bufferLevel = mAudioStream.endTs().ptsUs() - framePtsUs;
                        bufferLevel /= 1e6;
                    }
                    checkNextInMs = 10;
                }
                lastFramePtsUs = framePtsUs;
                Log.i(TAG, "Buffer level " + bufferLevel + ", offset" + offsetSec);
                int nextCheckMs = adjustPlaybackRate(offsetSec, checkNextInMs);
                if (nextCheckMs < 100) {
                    // Short intervals become a media-time target, for example 5 ms at 0.5x gives
                    // 10000 µs ahead; longer ones become a plain delay.
                    nextCheckTimePtsUs = lastFramePtsUs + Math.round(nextCheckMs * 1000 / mSpeed);
                } else {
                    nextCheckTimePtsUs = 0;
                    postpone = nextCheckMs;
                }
            } else {
                postpone = 100;
            }
            getHandler().postDelayed(this, postpone);
        }
    };
}
