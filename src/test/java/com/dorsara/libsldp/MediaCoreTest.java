package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaSync;
import android.media.MediaTimestamp;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import sldpserver.SldpServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaCoreTest.ShadowMediaSyncClock.class)
public class MediaCoreTest {
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private HandlerThread mThread;
    private StreamBuffer mVideo;
    private StreamBuffer mAudio;

    /** The host's MediaSync clock: media time runs with real time up to the last queued audio. */
    @Implements(MediaSync.class)
    public static class ShadowMediaSyncClock extends Host.HostMediaSync {
        private long mFirstUs = -1;
        private long mLastUs = -1;
        private long mStartNs = -1;

        @Implementation
        protected void queueAudio(ByteBuffer audioData, int bufferId, long presentationTimeUs) {
            mFirstUs = mFirstUs < 0 ? presentationTimeUs : mFirstUs;
            mLastUs = presentationTimeUs;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            if (params.getSpeed() > 0 && mStartNs < 0) {
                mStartNs = System.nanoTime();
            }
        }

        @Implementation
        protected MediaTimestamp getTimestamp() {
            if (mStartNs < 0 || mFirstUs < 0) {
                return null;
            }
            long played = mFirstUs + (System.nanoTime() - mStartNs) / 1000;
            return new MediaTimestamp(Math.min(played, mLastUs), System.nanoTime(), 1f);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        mThread = new HandlerThread("player");
        mThread.start();
        mVideo = StreamBuffer.createVideoBuffer();
        mAudio = StreamBuffer.createAudioBuffer();
        mVideo.setState(StreamBuffer.STATE.PLAY);
        mAudio.setState(StreamBuffer.STATE.PLAY);
        File media = new File("target/media");
        SldpServer.makeMedia(media);
        for (String name : new String[]{"stream_360", "stream_audio"}) {
            for (SldpServer.Tag tag : SldpServer.readFlv(new File(media, name + ".flv"))) {
                StreamBuffer buffer = tag.type == 9 ? mVideo : mAudio;
                String mime = tag.type == 9 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_AUDIO_AAC;
                if (tag.timeMs >= 2000) {
                    break; // two seconds of media
                } else if (tag.isConfig()) {
                    buffer.setCodecData(CodecData.parseSeqHeader(mime, tag.payload()));
                } else if (tag.type == 9) {
                    buffer.writeAvcFrame(tag.timeMs + tag.compositionMs(), (int) tag.timeMs,
                            buffer.getCodecData().toStartCodes(tag.payload()), tag.isKey());
                } else {
                    buffer.writeAacFrame(tag.timeMs, 0, tag.payload());
                }
            }
        }
    }

    @After
    public void tearDown() {
        mThread.quit();
    }

    private Player start(Player player) {
        player.setListener(new SldpPlayer.PlayerListener() {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String reason) {
                mEvents.add(state + " " + status);
            }

            @Override
            public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject meta) {
            }

            @Override
            public void onRtmpMeta(int id, JSONObject data) {
            }

            @Override
            public void onIcyMeta(int id, byte[] icyEvent) {
            }
        });
        player.setMode(SldpPlayer.MODE.AUDIO_VIDEO);
        player.setBuffering(500);
        player.setThreshold(1000);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        player.setMaxVideoSize(new SldpPlayer.Size(640, 360));
        player.playVideo(mVideo);
        player.playAudio(mAudio);
        return player;
    }

    @Test
    public void codecDataReadsPictureSizeFromConfigurationRecord() {
        assertEquals(640, mVideo.getCodecData().getWidth());
        assertEquals(360, mVideo.getCodecData().getHeight());
        assertEquals(2, mVideo.getCodecData().getCsd().size());
        assertEquals(44100, mAudio.getCodecData().getSampleRate());
        assertNull(CodecData.parseSeqHeader(MediaFormat.MIMETYPE_VIDEO_AVC, new byte[]{1, 2}));
    }

    @Test
    public void playerV16PlaysThenFailsWithNoDataWhenFramesStop() {
        Player player = start(new PlayerV16(new Handler(mThread.getLooper())));
        assertTrue(mEvents.toString(), Host.runUntil(5000, () -> mEvents.contains("PLAYING SUCCESS")));
        assertTrue(mEvents.toString(), Host.runUntil(8000, () -> mEvents.contains("FAILED NO_DATA")));
        player.release();
    }

    @Test
    public void playerV16PlaysAnAudioStreamThatComesWhilePlaying() {
        Player player = start(new PlayerV16(new Handler(mThread.getLooper())));
        assertTrue(mEvents.toString(), Host.runUntil(5000, () -> mEvents.contains("PLAYING SUCCESS")));
        mEvents.clear();
        player.setBuffering(0); // little of the two seconds of video is left to buffer
        player.playAudio(mAudio);
        assertTrue(mEvents.toString(), Host.runUntil(2000, () -> mEvents.contains("PLAYING SUCCESS")));
        player.release();
    }

    @Test
    public void playerV23PlaysThenBuffersWhenFramesStop() {
        Player player = start(new PlayerV23(new Handler(mThread.getLooper())));
        assertTrue(mEvents.toString(), Host.runUntil(5000, () -> mEvents.contains("PLAYING SUCCESS")));
        assertTrue(mEvents.toString(), Host.runUntil(8000, () -> mEvents.contains("BUFFERING SUCCESS")));
        player.release();
    }

    @Test
    public void orderedSetsPickTheNeighbouringQuality() {
        NavigableSet<StreamBuffer> videos = new TreeSet<>(new ResolutionComparator());
        for (int height : new int[]{720, 360, 1080}) {
            videos.add(StreamBuffer.createFakeBuffer(height * 16 / 9, height, height * 1000));
        }
        assertEquals(720, videos.floor(StreamBuffer.createFakeBuffer(1280, 800, 0)).getSize().height);
        assertEquals(720, videos.floor(StreamBuffer.createFakeBuffer(1280, 720, 0)).getSize().height);
        assertNull(videos.floor(StreamBuffer.createFakeBuffer(320, 180, 0)));
        assertEquals(720, videos.lower(videos.last()).getSize().height);
        assertEquals(720, videos.higher(videos.first()).getSize().height);
        NavigableSet<StreamBuffer> audios = new TreeSet<>(new BandwidthComparator());
        for (int bandwidth : new int[]{128000, 64000, 96000}) {
            audios.add(StreamBuffer.createFakeBuffer(0, 0, bandwidth));
        }
        assertEquals(96000, audios.floor(StreamBuffer.createFakeBuffer(0, 0, 100000)).getBandwidth());
    }
}
