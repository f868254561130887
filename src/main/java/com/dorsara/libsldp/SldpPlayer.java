/*
 * Plays one live stream connection by joining a connection layer (ConnectionManager) to a decoding
 * Player, and adapts video quality by probing higher renditions. createStream registers the
 * connection and gives this object to the connection manager as its listener. The StreamListener
 * callbacks then drive playback: onStreamInfoReceived sorts the streams, settles the mode, builds
 * the Player and sends the first play requests, and onBufferReady hands arriving buffers to the
 * Player. For SLDP uris a Timer cycles through probes, sharing mState and mProbeStep with the
 * callbacks and with the private HandlerThread, whose Handler runs the delayed steps. After
 * release() the Handler is null, and most public methods then throw IllegalStateException.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SldpPlayer implements StreamListener {
    private static final String TAG = "SldpPlayer";
    /**
     * Length in ms of the first probe of a higher rendition. Each probe that passes doubles it, so
     * one rendition is probed for 1000, 2000, 4000 and then 8000 ms before probing moves one
     * rendition up.
     */
    private static final int START_PROBE_DURATION = 1_000;
    /**
     * Doubling stops once the duration is no longer below this cap. Starting from 1000, the last
     * doubled value is 8000, which is above it.
     */
    private static final int MAX_PROBE_DURATION = 5_000;
    /**
     * Period between probe timer ticks.
     */
    private static final int QUERY_PERIOD = 1_000; // ms
    /**
     * Used twice: as the delay before maybeStartProbe runs after stream info arrives, and as the
     * timer's own first-tick delay. The first probe tick therefore comes about ten seconds after
     * stream info.
     */
    private static final int INITIAL_DELAY = 5_000; // ms

    /**
     * Config for each connection, keyed by the ID from ConnectionManager. createStream refuses a
     * second entry, so at most one connection is held.
     */
    private Map<Integer,StreamConfig> mConnections = new ConcurrentHashMap<>();
    /**
     * Video buffers of each connection in ResolutionComparator order. findLowest and findHighest
     * take the first and last elements, and lower/higher give the neighbouring renditions used in
     * probing.
     */
    private Map<Integer, NavigableSet<StreamBuffer>> mVideos = new ConcurrentHashMap<>();
    /**
     * Audio buffers of each connection in BandwidthComparator order. sendPlay takes the first one,
     * or the floor of a preferred bitrate.
     */
    private Map<Integer, NavigableSet<StreamBuffer>> mAudios = new ConcurrentHashMap<>();
    private Surface mSurface;
    /**
     * Video buffer currently fed to the Player; set in onBufferReady.
     */
    private StreamBuffer mVideoStream;
    /**
     * Higher rendition probed alongside mVideoStream, or null when no probe runs. When a probe
     * ends in WILL_SWITCH, it is the rendition that playback switches to.
     */
    private StreamBuffer mNextVideoStream;
    private StreamBuffer mAudioStream;
    /**
     * Created by maybeStartProbe. Its task runs on the Timer's own thread, not on the Handler
     * thread.
     */
    private Timer mTimer;
    /**
     * Stage of the probe cycle. INITIAL lets the next tick start a probe, and IN_PROGRESS and
     * DO_NEXT wait for metrics. DONE and SUSPENDED make ticks return until resumeProbe sets
     * INITIAL again.
     */
    private STEP mProbeStep = STEP.INITIAL;
    /**
     * Duration sent in probe PlayRequests and passed to startProbe. It is reset to
     * START_PROBE_DURATION whenever a probe ends or moves to the next rendition.
     */
    private int mProbeDuration = START_PROBE_DURATION;
    /**
     * Switching state that onBufferReady reads to decide what an arriving video buffer means.
     */
    private STATE mState = STATE.INITIAL;
    /**
     * Last requested volume, kept so that a Player built later by createPlayer starts at this
     * gain.
     */
    private float mGain = 1f;
    private PlayerListener mListener;
    private Player mPlayer;
    private HandlerThread mHandlerThread;
    /**
     * Null after release(); the public methods test it to detect a released player.
     */
    private Handler mHandler;

    /**
     * The listener is handed to the connection manager in createStream and to each Player in
     * createPlayer, so it must be set before createStream to reach them.
     */
    public void setListener(PlayerListener listener) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mListener = listener;
    }

    /**
     * Must be set before createStream when video is wanted. createStream rejects a null surface
     * unless the mode is AUDIO_ONLY or the scheme is ICECAST.
     */
    public void setSurface(Surface surface) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        mSurface = surface;
    }

    /**
     * Returns null until a video buffer has been handed to the player.
     */
    public Size getSize() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        Size size = null;
        if (mVideoStream != null) {
            size = mVideoStream.getSize();
        }
        return size;
    }

    /**
     * Returns an empty string until a video buffer is playing. Unlike the getters above, it does
     * not check for release.
     */
    public String getVideoCodecMime() {
        if (mVideoStream != null) {
            return mVideoStream.getCodecData().getMimeType();
        }
        return "";
    }

    public String getAudioCodecMime() {
        if (mAudioStream != null) {
            return mAudioStream.getCodecData().getMimeType();
        }
        return "";
    }

    /**
     * Builds a new list from the connection manager's stream list, keeping only entries of the
     * given type. Size is filled only for video and stays null otherwise. Example: with two video
     * streams and one audio stream, asking for AUDIO gives a one-element list.
     */
    public List<StreamInfo> getStreams(int connectionId, STREAM_TYPE type) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        List<StreamInfo> list = new ArrayList<>();

        List<StreamBuffer> streamBufferList =
                ConnectionManager.INSTANCE.getStreamInfo(connectionId);

        for (StreamBuffer streamBuffer : streamBufferList) {
            if (streamBuffer.getType() == type) {
                StreamInfo info = new StreamInfo();
                info.id = streamBuffer.getStreamId();
                info.type = streamBuffer.getType();
                if (type == STREAM_TYPE.VIDEO) {
                    info.size = streamBuffer.getSize();
                }
                info.bandwidth = streamBuffer.getBandwidth();
                info.mimeType = streamBuffer.getMimeType();
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Manual selection entry point. It does nothing for an unknown connection ID, or when the
     * connection is in AUTOMATIC ABR mode, where the probe logic owns switching.
     */
    public void playStream(int connectionId, int streamId) {
        StreamConfig config = mConnections.get(connectionId);
        if (config == null) {
            return;
        }
        if (config.abrMode == ABR_MODE.AUTOMATIC) {
            Log.v(TAG, "Ignore play request; abr=" + config.abrMode);
            return;
        }
        playStreamInternal(connectionId, streamId);
    }

    /**
     * Finds the stream by ID and requests it unless its buffer is already in PLAY state. Video
     * goes through playVideoStream so the switch bookkeeping runs; audio is requested directly
     * with zero offset and duration. Returns quietly before a Player exists or when the ID is not
     * listed.
     */
    private void playStreamInternal(int connectionId, int streamId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        if (mPlayer == null) {
            return;
        }
        List<StreamBuffer> streamBufferList =
                ConnectionManager.INSTANCE.getStreamInfo(connectionId);

        for (StreamBuffer streamBuffer : streamBufferList) {
            if (streamBuffer.getStreamId() != streamId) {
                continue;
            }
            if (streamBuffer.getState() == StreamBuffer.STATE.PLAY) {
                Log.d(TAG, String.format("ignore %d %s %s %s",
                        streamBuffer.getStreamId(), streamBuffer.getStream(),
                        streamBuffer.getType(), streamBuffer.getState()));
            } else {
                if (streamBuffer.getType() == STREAM_TYPE.VIDEO) {
                    playVideoStream(connectionId, streamId);
                } else if (streamBuffer.getType() == STREAM_TYPE.AUDIO) {
                    ConnectionManager.INSTANCE.playStream(connectionId,
                            new Connection.PlayRequest(streamId, 0, 0));
                }
            }
            break;
        }
    }

    /**
     * Any running probe is cancelled first. The switch is requested only when the Player reports
     * adaptive playback, and the WILL_SWITCH state then makes onBufferReady give the new buffer to
     * the Player. With a non-adaptive Player the probe is still cancelled, but nothing is
     * requested.
     */
    private void playVideoStream(int connectionId, int streamId) {
        if (mState == STATE.WILL_SWITCH || mState == STATE.STARVATION) {
            return; // a switch is already pending
        }
        suspendProbe();
        if (mPlayer.isAdaptive()) {
            mState = STATE.WILL_SWITCH;
            ConnectionManager.INSTANCE.playStream(connectionId,
                    new Connection.PlayRequest(streamId, 0, 0));
        }
    }

    @Deprecated
    public void setAutoQuality() {
        throw new UnsupportedOperationException();
    }

    /**
     * The handler thread starts at construction. Delayed probe steps and every Player built by
     * createPlayer use its Handler.
     */
    public SldpPlayer() {
        mHandlerThread = new HandlerThread("com.dorsara.sldp_player");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Connections are released and the maps cleared before the player is released. The timer is
     * then cancelled and pending Handler tasks are dropped. Nulling mHandler marks the object
     * released for the checks in the other methods.
     */
    public void release() {
        Log.v(TAG, "release SldpPlayer");
        
        for (Integer connId : mConnections.keySet()) {
            ConnectionManager.INSTANCE.releaseConnection(connId);
        }
        mConnections.clear();
        mVideos.clear();
        mAudios.clear();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        stopHandlerThread();
        Log.v(TAG, "SldpPlayer released");
    }

    /**
     * Waits at most 500 ms for the thread to end. An interrupt during the wait is set again on the
     * calling thread, and the field is cleared either way.
     */
    private void stopHandlerThread() {
        if (mHandlerThread != null) {
            Log.v(TAG, "quit handlerThread");
            Log.v(TAG, "stop handlerThread " + mHandlerThread.quit());
            try {
                mHandlerThread.join(500L);
                Log.v(TAG, "join handlerThread " + mHandlerThread.isAlive());
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } finally {
                mHandlerThread = null;
            }
            Log.v(TAG, "handlerThread stopped");
        }
    }

    /**
     * Creates stream for specified uri
     *
     * @param config player configuration
     * @param uri stream uri
     * @return connection ID
     */
    public int createStream(PlayerConfig config, String uri) {
        return createStream(new StreamConfig(config, uri));
    }

    public int createStream(PlayerConfig config, SldpConfig sldpConfig) {
        return createStream(new StreamConfig(config, sldpConfig));
    }

    public int createStream(PlayerConfig config, SrtConfig srtConfig) {
        return createStream(new StreamConfig(config, srtConfig));
    }

    /**
     * Returns -1 without creating anything when a connection is already registered. A failed
     * createConnection also gives -1, and then no sets are added. Switch and probe state are reset
     * so the new connection starts from INITIAL.
     */
    int createStream(StreamConfig config) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }

        Log.v(TAG, String.format("Running on %s %s %d",
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.SDK_INT));
        if (!mConnections.isEmpty()) {
            return -1;
        }
        mState = STATE.INITIAL;
        mProbeStep = STEP.INITIAL;
        SCHEME scheme = findScheme(config.uri);
        if (mSurface == null && scheme != SCHEME.ICECAST) {
            if (config.mode != MODE.AUDIO_ONLY) {
                throw new IllegalArgumentException("Passed null surface, but requested video playback");
            }
        }
        int connectionId = ConnectionManager.INSTANCE.createConnection(config, this, mListener);
        if (connectionId != -1) {
            mConnections.put(connectionId, config);
            mVideos.put(connectionId, new TreeSet<>(new ResolutionComparator()));
            mAudios.put(connectionId, new TreeSet<>(new BandwidthComparator()));
        }
        return connectionId;
    }

    /**
     * Closes streaming connection
     * All streams are destroyed
     *
     * @param connectionId
     * connections are identified by ID
     */
    public void releaseConnection(int connectionId) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        // Releases through the connection manager first, then drops the connection's sets. The
        // Player and the probe timer are torn down too, since they work on this connection's
        // streams.
        ConnectionManager.INSTANCE.releaseConnection(connectionId);
        mConnections.remove(connectionId);
        mVideos.remove(connectionId);
        mAudios.remove(connectionId);
        if (mPlayer != null) { //reset player on closing connection
            mPlayer.release();
            mPlayer = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Acts once per Player: when a Player already exists, the info is ignored. Streams are split
     * into the video and audio sets, and the mode they offer is reconciled with the requested one
     * before the Player is built. Only SLDP uris get initial play requests and a probe start here.
     */
    @Override
    public void onStreamInfoReceived(final int connectionId) {
        if (mPlayer != null) {
            Log.w(TAG, "Ignore stream info");
            return;
        }
        StreamConfig config = mConnections.get(connectionId);
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        NavigableSet<StreamBuffer> audios = mAudios.get(connectionId);
        if (config == null || videos == null || audios == null) {
            return;
        }
        List<StreamBuffer> streamBufferList =
                ConnectionManager.INSTANCE.getStreamInfo(connectionId);
        for (StreamBuffer streamBuffer : streamBufferList) {
            Log.d(TAG, String.format("%d %s %s %s", streamBuffer.getStreamId(),
                    streamBuffer.getStream(), streamBuffer.getType(), streamBuffer.getState()));
            if (streamBuffer.getType() == STREAM_TYPE.VIDEO) {
                videos.add(streamBuffer);
            } else if (streamBuffer.getType() == STREAM_TYPE.AUDIO) {
                audios.add(streamBuffer);
            }
        }
        // Works out what the stream offers. Both types give AUDIO_VIDEO and one type gives that
        // type's mode; with neither, DISCONNECTED with UNKNOWN_FAIL is reported and nothing is
        // built.
        MODE mode;
        if ((videos.size() > 0) && (audios.size() > 0)) {
            mode = MODE.AUDIO_VIDEO;
        } else {
            if (videos.size() > 0) {
                mode = MODE.VIDEO_ONLY;
            } else {
                if (audios.size() > 0) {
                    mode = MODE.AUDIO_ONLY;
                } else {
                    notifyOnStateChange(connectionId,
                            CONNECTION_STATE.DISCONNECTED,
                            STATUS.UNKNOWN_FAIL);
                    return;
                }
            }
        }
        // A requested AUDIO_VIDEO narrows to what is offered. A single-type request fails only
        // when that type is missing; for example, VIDEO_ONLY against an audio-only stream reports
        // NO_VIDEO_TRACK. config.mode is overwritten, so later steps see the settled mode.
        switch (config.mode) {
            case AUDIO_VIDEO: {
                config.mode = mode;
                break;
            }
            case VIDEO_ONLY: {
                if (mode == MODE.AUDIO_ONLY) {
                    notifyOnStateChange(connectionId,
                            CONNECTION_STATE.DISCONNECTED,
                            STATUS.NO_VIDEO_TRACK);
                    return;
                }
                config.mode = MODE.VIDEO_ONLY;
                break;
            }
            case AUDIO_ONLY: {
                if (mode == MODE.VIDEO_ONLY) {
                    notifyOnStateChange(connectionId,
                            CONNECTION_STATE.DISCONNECTED,
                            STATUS.NO_AUDIO_TRACK);
                    return;
                }
                config.mode = MODE.AUDIO_ONLY;
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
        mPlayer = createPlayer(connectionId, mSurface, config);
        if (findScheme(config.uri) == SCHEME.SLDP) {
            sendPlay(connectionId, config);
            // maybeStartProbe runs on the Handler thread after INITIAL_DELAY. If the connection
            // was released by then, it finds no config and returns.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeStartProbe(connectionId);
                }
            }, INITIAL_DELAY);
        }
    }

    /**
     * Sends an empty JSON meta object with the state change.
     */
    private void notifyOnStateChange(int connectionId,
                                     CONNECTION_STATE state,
                                     STATUS status) {
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId,
                state,
                status,
                new JSONObject());
    }

    /**
     * Plays initial streams
     *
     */
    private void sendPlay(int connectionId, StreamConfig config) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        NavigableSet<StreamBuffer> audios = mAudios.get(connectionId);
        if (videos == null || audios == null) {
            return;
        }
        Vector<Connection.PlayRequest> requests = new Vector<>();
        // With an initial resolution, the floor of a size-only fake buffer picks the greatest
        // video that ResolutionComparator places at or below it. Without one, or when none
        // qualifies, the first video in set order is used.
        if (config.mode != MODE.AUDIO_ONLY) {
            StreamBuffer probe = null;
            if (config.initialResolution != null) {
                probe =
                        videos.floor(StreamBuffer.createFakeBuffer(
                                config.initialResolution.width,
                                config.initialResolution.height,
                                0));
            }
            if (probe != null) {
                requests.add(new Connection.PlayRequest(probe.getStreamId(), config.offsetMs, 0));
            } else {
                // Pick first video in set order
                Iterator<StreamBuffer> iterator = videos.iterator();
                if (iterator.hasNext()) {
                    StreamBuffer firstVideo = iterator.next();
                    requests.add(
                            new Connection.PlayRequest(firstVideo.getStreamId(), config.offsetMs, 0));
                }
            }
        }
        // In AUDIO_VIDEO mode, the first audio in set order joins the same batch.
        if (config.mode == MODE.AUDIO_VIDEO) {
            Iterator<StreamBuffer> audiosIterator = audios.iterator();
            if (audiosIterator.hasNext()) {
                // Pick first audio in set order
                StreamBuffer firstAudio = audiosIterator.next();
                requests.add(new Connection.PlayRequest(firstAudio.getStreamId(), config.offsetMs, 0));
            }
        }
        // Audio-only picks the floor of preferredBitrate in BandwidthComparator order. It falls
        // back to the first audio when no bitrate is set or nothing lies at or below it.
        if (config.mode == MODE.AUDIO_ONLY) {
            StreamBuffer probe = null;
            if (config.preferredBitrate > 0) {
                probe = audios.floor(StreamBuffer.createFakeBuffer(0, 0, config.preferredBitrate));
            }
            if (probe != null) {
                requests.add(new Connection.PlayRequest(probe.getStreamId(), config.offsetMs, 0));
            } else {
                // Pick first audio in set order
                Iterator<StreamBuffer> iterator = audios.iterator();
                if (iterator.hasNext()) {
                    StreamBuffer firstAudio = iterator.next();
                    requests.add(
                            new Connection.PlayRequest(firstAudio.getStreamId(), config.offsetMs, 0));
                }
            }
        }
        // All chosen streams go out in one call, each starting at config.offsetMs with a duration
        // of 0.
        ConnectionManager.INSTANCE.playStreams(connectionId, requests);
    }

    /**
     * Probing starts only when the mode includes video, ABR is not MANUAL and at least two video
     * renditions exist; otherwise the reason is logged.
     */
    private void maybeStartProbe(final int connectionId) {
        StreamConfig config = mConnections.get(connectionId);
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (config == null || videos == null) {
            return;
        }
        if (config.mode != MODE.AUDIO_ONLY && config.abrMode != ABR_MODE.MANUAL && videos.size() >= 2) {
            mTimer = new Timer();
            mProbeStep = STEP.INITIAL;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each tick returns while no video is playing and while probing is suspended
                    // or done. It resets the step to INITIAL when the highest rendition is already
                    // playing.
                    if (mVideoStream == null) {
                        return;
                    }
                    if (mProbeStep == STEP.SUSPENDED) {
                        return;
                    }
                    if (mProbeStep == STEP.DONE) {
                        return;
                    }

                    if (mVideoStream == findHighest(connectionId)) {
                        // no need to look for higher, reset step
                        mProbeStep = STEP.INITIAL;
                        return;
                    }

                    // Starts a probe by requesting the next higher rendition for mProbeDuration
                    // ms, but only if that buffer is in STOP state. STATE.PROBE makes
                    // onBufferReady treat its data as probe data and start the metrics on both
                    // buffers.
                    if (mProbeStep == STEP.INITIAL) {
                        if (mVideoStream == null) {
                            return;
                        }
                        StreamBuffer probe = findHigher(mVideoStream);
                        if (probe.getState() == StreamBuffer.STATE.STOP) {
                            Log.d(TAG, "Want probe from " + mVideoStream.getStream() +
                                    " to " + probe.getStream() + " for " + mProbeDuration);
                            mState = STATE.PROBE;
                            mProbeStep = STEP.IN_PROGRESS;
                            ConnectionManager.INSTANCE.playStream(connectionId,
                                    new Connection.PlayRequest(probe.getStreamId(),
                                            0,
                                            mProbeDuration));
                        }
                    } else { // probe in progress

                        if (mVideoStream == null || mNextVideoStream == null) {
                            return;
                        }
                        Metrics videoMetrics = mVideoStream.metrics();
                        Metrics probeMetrics = mNextVideoStream.metrics();
                        // Waits until the probe metrics of both buffers report done, so the two
                        // figures cover the same window.
                        if (!probeMetrics.isProbeDone() || !videoMetrics.isProbeDone()) {
                            return;
                        }

                        videoMetrics.onGetProbeResults();
                        probeMetrics.onGetProbeResults();
                        // Dividing bytes by 128 gives kilobits (8 bits per byte, 1024 bits per
                        // kilobit). Bandwidth divides by the real elapsed time, rate by the media
                        // duration. Example: 256000 bytes over 2000 ms of real time gives 256000 /
                        // 128 / 2.0 = 1000.
                        final double videoBandwidth = videoMetrics.bytesProbe / 128.0 / (videoMetrics.getProbeRealTimeMs() / 1000.0);
                        final double videoRate = videoMetrics.bytesProbe / 128.0 / (videoMetrics.probeDurationMs / 1000.0);
                        final double probeBandwidth = probeMetrics.bytesProbe / 128.0 / (probeMetrics.getProbeRealTimeMs() / 1000.0);
                        final int probeRate = (int) (probeMetrics.bytesProbe / 128.0 / (probeMetrics.probeDurationMs / 1000.0));
                        Log.d(TAG, mVideoStream.getStream() + " Bandwidth_probe: " + (int) videoBandwidth);
                        Log.d(TAG, mVideoStream.getStream() + " Rate_probe: " + (int) videoRate);
                        Log.d(TAG, mNextVideoStream.getStream() + " Bandwidth2_probe: " + (int) probeBandwidth);
                        Log.d(TAG, mNextVideoStream.getStream() + " Rate2_probe: " + probeRate);
                        // The combined throughput of both downloads is compared with the current
                        // stream's media rate. When it falls below that rate, finalizeProbe steps
                        // down from the probed rendition.
                        double bandwidth = videoBandwidth + probeBandwidth;
                        Log.d(TAG, "bw: " + (int) bandwidth + " Rate: " + (int) videoRate);
                        if (bandwidth < videoRate) {
                            finalizeProbe(connectionId);
                            return;
                        }

                        // probe succeeded, now what?
                        if (mProbeDuration < MAX_PROBE_DURATION) {
                            mProbeStep = STEP.DO_NEXT;
                            mProbeDuration *= 2;
                            mNextVideoStream.cancel();
                        } else {
                            // After the longest probe passes, the next higher rendition is sought.
                            // If there is none, or it is taller than resolutionLimit, the probed
                            // rendition becomes the switch target: WILL_SWITCH and DONE make
                            // onBufferRelease request it for normal play once its cancel
                            // completes.
                            final StreamBuffer nextProbe = findHigher(mNextVideoStream);
                            if (nextProbe == null || (config.resolutionLimit != null &&
                                    config.resolutionLimit.height < nextProbe.getSize().height)) {
                                // no more videos for probing, propose switch to probed video
                                mProbeDuration = START_PROBE_DURATION;
                                mState = STATE.WILL_SWITCH;
                                mProbeStep = STEP.DONE;
                                mNextVideoStream.cancel();
                                return;
                            }
                            // Otherwise probing goes on one rendition up, starting again at the
                            // shortest duration.
                            mProbeDuration = START_PROBE_DURATION;
                            mProbeStep = STEP.DO_NEXT;
                            mNextVideoStream.cancel();
                            mNextVideoStream = nextProbe;
                            ConnectionManager.INSTANCE.playStream(connectionId,
                                    new Connection.PlayRequest(mNextVideoStream.getStreamId(),
                                            0,
                                            mProbeDuration));
                        }
                    }
                }
            }, INITIAL_DELAY, QUERY_PERIOD);
        } else {
            Log.v(TAG, "Probe not started; mode=" + config.mode +
                "; abr=" + config.abrMode +
                "; videos count=" + videos.size());
        }
    }

    /**
     * Ends a failed probe; lower is the rendition just below the probed one. When lower is missing
     * or is the current stream, probing pauses and resumes after 25 s. Otherwise probing is marked
     * done for 100 s, and 4 s later playback switches to lower. Example: playing 480p, 720p passed
     * and 1080p failed, so lower is 720p and playback moves up to 720p.
     */
    private void finalizeProbe(int connectionId) {
        Log.d(TAG, "finalizeProbe");
        StreamBuffer lower = findLower(mNextVideoStream);
        if (lower == null || mVideoStream.equals(lower)) {
            suspendProbe();
            resumeProbe(25_000);
            return;
        }
        mProbeDuration = START_PROBE_DURATION;
        mProbeStep = STEP.DONE;
        mNextVideoStream.cancel();
        mNextVideoStream = null;
        resumeProbe(100_000);
        // playStreamInternal goes through playVideoStream, which skips the request if a switch is
        // already pending.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playStreamInternal(connectionId, lower.getStreamId());
            }
        }, 4_000);
    }

    @Override
    public void onLowBuffer(StreamBuffer streamBuffer, long msLeft) {
        // do nothing
    }

    /**
     * A critical buffer level during a probe ends the probe through finalizeProbe, so the extra
     * download stops competing.
     */
    @Override
    public void onCriticalBuffer(StreamBuffer streamBuffer, long msLeft) {
        if (mNextVideoStream != null) {
            Log.d(TAG, String.format("Buffer level %d ms", msLeft));
            finalizeProbe(streamBuffer.getConnectionId());
        }
    }

    @Override
    public void onStarvation(StreamBuffer streamBuffer) {
    }

    /**
     * Video buffers are routed by mState. INITIAL or WILL_SWITCH make the buffer the played one;
     * PROBE records a different stream as the probe and starts probe metrics on both; WILL_GO_DOWN
     * plays it as the lowest rendition. Audio buffers go straight to the player. Everything is
     * ignored while no Player exists.
     */
    @Override
    public void onBufferReady(StreamBuffer inputBuffer) {
        if (mPlayer == null) {
            Log.v(TAG, "Ignore buffer ready");
            return;
        }
        STREAM_TYPE streamType = ConnectionManager.INSTANCE.getStreamType(
                inputBuffer.getConnectionId(), inputBuffer.getStreamId());
        switch (streamType) {
            case VIDEO:
            {
                switch (mState) {
                    case INITIAL:
                    case WILL_SWITCH:
                    {
                        mVideoStream = inputBuffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playVideo(mVideoStream);
                        Log.d(TAG, "play" + mVideoStream.getStream() + "; state=" + mState);
                        break;
                    }
                    case PROBE:
                    {
                        // Data of the current stream arriving during PROBE is skipped here; only a
                        // different stream is taken as the probe.
                        if (!inputBuffer.getStream().equals(mVideoStream.getStream())) {
                            // the probed stream started receiving data
                            mNextVideoStream = inputBuffer;
                            if (mNextVideoStream.metrics().canStartProbe())  {
                                mNextVideoStream.metrics().startProbe(mProbeDuration);
                            }
                            if (mVideoStream.metrics().canStartProbe())  {
                                mVideoStream.metrics().startProbe(mProbeDuration);
                            }
                        }
                        break;
                    }
                    case WILL_GO_DOWN:
                    {
                        mVideoStream = inputBuffer;
                        mState = STATE.PLAY_ONE;
                        mPlayer.playLowestVideo(mVideoStream);
                        break;
                    }
                }
                break;
            }
            case AUDIO:
            {
                mAudioStream = inputBuffer;
                mPlayer.playAudio(mAudioStream);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * In STARVATION, playback is rebuilt once every tracked stream has stopped. Otherwise, a
     * release of the probed buffer either starts the switch to it (WILL_SWITCH with DONE) or
     * restarts the probe with the doubled duration (PROBE with DO_NEXT).
     */
    @Override
    public void onBufferRelease(StreamBuffer streamBuffer) {
        Log.d(TAG, "onBufferRelease: connection_id=" +
                streamBuffer.getConnectionId() + "; stream=" +
                streamBuffer.getStream());
        if (mState == STATE.STARVATION) {
            // Only streams that are set count: with both set, both must be in STOP; with one, that
            // one must be.
            boolean allStreamReleased = false;
            if ((mVideoStream != null) && (mAudioStream != null)) {
                if ((mVideoStream.getState() == StreamBuffer.STATE.STOP) &&
                        (mAudioStream.getState() == StreamBuffer.STATE.STOP)) {
                    allStreamReleased = true;
                }
            } else if (mVideoStream != null) {
                if (mVideoStream.getState() == StreamBuffer.STATE.STOP) {
                    allStreamReleased = true;
                }
            } else if (mAudioStream != null) {
                if (mAudioStream.getState() == StreamBuffer.STATE.STOP) {
                    allStreamReleased = true;
                }
            }
            if (allStreamReleased) {
                // Rebuilding requires the old Player to be gone already; a live one here throws.
                if (mPlayer != null) {
                    throw new RuntimeException();
                }
                StreamConfig config = mConnections.get(streamBuffer.getConnectionId());
                if (config == null) {
                    return;
                }
                mPlayer = createPlayer(streamBuffer.getConnectionId(), mSurface, config);
                mState = STATE.INITIAL;
                if (mVideoStream != null) {
                    // Video restarts from the lowest rendition. If that rendition is still
                    // running, it is cancelled and the method returns, so its own release callback
                    // comes back here to send the requests.
                    mVideoStream = findLowest(streamBuffer.getConnectionId());
                    if (mVideoStream.getState() != StreamBuffer.STATE.STOP) {
                        mVideoStream.cancel();
                        return;
                    }
                }
                // The restart offset adds the threshold and buffering settings; for example,
                // thresholdMs 500 and bufferingMs 1000 give 1500 ms.
                int playOffset = config.thresholdMs + config.bufferingMs;
                if (mAudioStream != null) {
                    ConnectionManager.INSTANCE.playStream(streamBuffer.getConnectionId(),
                            new Connection.PlayRequest(mAudioStream.getStreamId(), playOffset, 0));
                }
                if (mVideoStream != null) {
                    ConnectionManager.INSTANCE.playStream(streamBuffer.getConnectionId(),
                            new Connection.PlayRequest(mVideoStream.getStreamId(), playOffset, 0));
                }
            }
        } else {
            if (streamBuffer == mNextVideoStream) {
                if (mState == STATE.WILL_SWITCH) {
                    if (mProbeStep == STEP.DONE) {
                        // Clearing mNextVideoStream ends the probe. The request plays the same
                        // stream with zero offset and duration, and its onBufferReady in
                        // WILL_SWITCH makes it the played stream.
                        mNextVideoStream = null;
                        ConnectionManager.INSTANCE.playStream(streamBuffer.getConnectionId(),
                                new Connection.PlayRequest(streamBuffer.getStreamId(), 0, 0));
                    }
                } else {
                    if (mState == STATE.PROBE) {
                        if (mProbeStep == STEP.DO_NEXT) {
                            ConnectionManager.INSTANCE.playStream(streamBuffer.getConnectionId(),
                                    new Connection.PlayRequest(streamBuffer.getStreamId(),
                                            0,
                                            mProbeDuration));
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels and forgets the played video buffer.
     */
    private void cancelActiveBuffer() {
        if (mVideoStream != null) {
            Log.d(TAG, "Cancelled " + mVideoStream.getStream());
            mVideoStream.cancel();
            mVideoStream = null;
        }
    }

    /**
     * Does nothing when no probe runs. Otherwise it cancels the probe buffer, resets the duration
     * and marks the cycle SUSPENDED until resumeProbe or maybeStartProbe sets INITIAL.
     */
    private void suspendProbe() {
        if (mNextVideoStream != null) {
            Log.d(TAG, "Probe cancelled " + mNextVideoStream.getStream());
            mNextVideoStream.cancel();
            mNextVideoStream = null;
            mProbeStep = STEP.SUSPENDED;
            mProbeDuration = START_PROBE_DURATION;
        }
    }

    /**
     * Lifts SUSPENDED or DONE after resumeDelay ms by posting to the Handler, so the timer can
     * start a new probe on a later tick.
     */
    private void resumeProbe(int resumeDelay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProbeStep = STEP.INITIAL;
            }
        }, resumeDelay);
    }

    /**
     * First element in ResolutionComparator order, or null when the connection has no set.
     */
    private StreamBuffer findLowest(final int connectionId) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (videos == null) {
            return null;
        }
        return videos.iterator().next();
    }

    /**
     * Neighbouring rendition in set order; null at the lower end or when the connection has no
     * set.
     */
    private StreamBuffer findLower(StreamBuffer reference) {
        NavigableSet<StreamBuffer> videos = mVideos.get(reference.getConnectionId());
        if (videos == null) {
            return null;
        }
        return videos.lower(reference);
    }

    /**
     * Last element in set order, or null for an empty or missing set.
     */
    private StreamBuffer findHighest(final int connectionId) {
        NavigableSet<StreamBuffer> videos = mVideos.get(connectionId);
        if (videos == null) {
            return null;
        }
        return videos.descendingIterator().hasNext() ?
                videos.descendingIterator().next() : null;
    }

    /**
     * Next rendition up in set order; null at the top or when the connection has no set.
     */
    private StreamBuffer findHigher(StreamBuffer reference) {
        NavigableSet<StreamBuffer> videos = mVideos.get(reference.getConnectionId());
        if (videos == null) {
            return null;
        }
        return videos.higher(reference);
    }

    /**
     * Only VIDEO_ONLY is affected. The media-sync player is refused on API 23 and below, and on
     * devices of every manufacturer except one.
     */
    private boolean isMediaSyncBanned(MODE mode) {
        if (mode == MODE.VIDEO_ONLY) {
            return !Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.VERSION.SDK_INT <= 23;
        }
        return false;
    }

    /**
     * PlayerV23 is chosen when the platform is API 23 or newer, the scheme is not ICECAST, the
     * config allows the media-sync API and isMediaSyncBanned does not refuse it; otherwise
     * PlayerV16 is used. Both run on mHandler. The player is then configured from the config and
     * the saved gain, and given the highest rendition's size as its maximum video size.
     */
    private Player createPlayer(int connectionId, Surface surface, StreamConfig config) {
        boolean media_sync_support = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        SCHEME scheme = findScheme(config.uri);
        Log.d(TAG, "scheme=" + scheme);
        Log.d(TAG, "audio/video mode=" + config.mode);

        Player player;

        if (media_sync_support && scheme != SCHEME.ICECAST && !config.disableMediaSyncApi) {
            if (isMediaSyncBanned(config.mode)) {
                player = createPlayerV16(config);
            } else {
                player = createPlayerV23(config);
            }
        } else {
            player = createPlayerV16(config);
        }
        player.setListener(mListener);
        player.setBuffering(config.bufferingMs);
        player.setThreshold(config.thresholdMs);
        player.setSurface(surface);
        player.setMode(config.mode);
        player.setVolume(mGain);
        player.setSteadyMode(config.steady);
        StreamBuffer videoStream = findHighest(connectionId);
        if (videoStream != null) {
          player.setMaxVideoSize(videoStream.getSize());
        }
        return player;
    }

    private PlayerV16 createPlayerV16(StreamConfig config) {
        return new PlayerV16(mHandler);
    }

    private PlayerV23 createPlayerV23(StreamConfig config) {
        return new PlayerV23(mHandler);
    }

    /**
     * The gain is saved even without a player, so createPlayer can apply it later.
     */
    public void setVolume(float gain) {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        if (mPlayer != null) {
            mPlayer.setVolume(gain);
        }
        mGain = gain;
    }

    /**
     * Reports the live player's volume when a player exists, and the saved gain otherwise.
     */
    public float getVolume() {
        if (mHandler == null) {
            throw new IllegalStateException("After release(), player is no longer available");
        }
        return mPlayer != null ? mPlayer.getVolume() : mGain;
    }

    /**
     * Maps the uri scheme case-insensitively: http and https to ICECAST, sldp, sldps, ws and wss
     * to SLDP, rtmp and rtmps to RTMP, and srt to SRT. Any other scheme, or a uri without one,
     * gives UNKNOWN. Example: a uri with scheme WSS gives SLDP.
     */
    static SCHEME findScheme(String uri) {
        SCHEME scheme;
        String uriScheme = Uri.parse(uri).getScheme();

        if (uriScheme != null) {
            if (uriScheme.equalsIgnoreCase("http") || uriScheme.equalsIgnoreCase("https")) {
                scheme = SCHEME.ICECAST;
            } else if (uriScheme.equalsIgnoreCase("sldp") ||
                    uriScheme.equalsIgnoreCase("sldps") ||
                    uriScheme.equalsIgnoreCase("ws") ||
                    uriScheme.equalsIgnoreCase("wss")) {
                scheme = SCHEME.SLDP;
            } else if (uriScheme.equalsIgnoreCase("rtmp") ||
                    uriScheme.equalsIgnoreCase("rtmps")) {
                scheme = SCHEME.RTMP;
            } else if (uriScheme.equalsIgnoreCase("srt")) {
                scheme = SCHEME.SRT;
            } else {
                scheme = SCHEME.UNKNOWN;
            }
        } else {
            scheme = SCHEME.UNKNOWN;
        }
        return scheme;
    }

    /**
     * Callbacks given to the connection manager in createStream and to every Player built by
     * createPlayer.
     */
    public interface PlayerListener {
        Handler getHandler();
        void onPlaybackStateChanged(PLAYBACK_STATE state,
                                    STATUS status,
                                    String reason);
        void onConnectionStateChanged(int connectionId,
                                      CONNECTION_STATE state,
                                      STATUS status,
                                      JSONObject meta);
        void onRtmpMeta(int connectionId, JSONObject data);
        void onIcyMeta(int connectionId, byte[] icyEvent);
    }

    /**
     * Switching states: PLAY_ONE once a single video plays, PROBE while a higher rendition is
     * tested, and WILL_SWITCH while a requested rendition is awaited.
     */
    private enum STATE {
        INITIAL,
        PLAY_ONE,
        WILL_SWITCH,
        WILL_GO_DOWN,
        STARVATION,
        PROBE
    }

    /**
     * Stages of the probe cycle, held in mProbeStep.
     */
    private enum STEP {
        INITIAL,
        IN_PROGRESS,
        DO_NEXT,
        DONE,
        SUSPENDED
    }

    /**
     * getRatio divides width by height as doubles, so 1920x1080 gives about 1.778 and a zero
     * height gives infinity or NaN. toString formats with an English locale, for example
     * "1920x1080".
     */
    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public double getRatio() {
            return (double) width / height;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Size size = (Size) o;
            return width == size.width && height == size.height;
        }
    }

    public enum PLAYBACK_STATE {
        BUFFERING,
        PLAYING,
        UPDATING_VIDEO,
        FAILED
    }

    public enum CONNECTION_STATE {
        INITIALIZED,
        CONNECTED,
        SETUP,
        PLAY,
        DISCONNECTED,
        STEADY_SUPPORT_CHECK
    }

    public enum STREAM_TYPE {
        UNKNOWN,
        VIDEO,
        AUDIO
    }

    public enum STATUS {
        SUCCESS,
        CONN_FAIL,
        AUTH_FAIL,
        HANDSHAKE_FAIL,
        CODEC_ERROR,
        NO_VIDEO_TRACK,
        NO_AUDIO_TRACK,
        NO_DATA,
        UNKNOWN_FAIL,
        STEADY_UNSUPPORTED
    }

    public enum MODE {
        AUDIO_VIDEO,
        VIDEO_ONLY,
        AUDIO_ONLY
    }

    public enum ABR_MODE {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Entry returned by getStreams; size is null for non-video entries.
     */
    public static class StreamInfo {
        public int id;
        public STREAM_TYPE type;
        public Size size;
        public int bandwidth;
        public String mimeType;
    }

    /**
     * Transport chosen from the uri by findScheme. Only SLDP triggers initial play requests and
     * probing in onStreamInfoReceived, while ICECAST skips the surface check and the media-sync
     * player.
     */
    enum SCHEME {
        RTMP,
        SLDP,
        ICECAST,
        SRT,
        UNKNOWN
    }
}
