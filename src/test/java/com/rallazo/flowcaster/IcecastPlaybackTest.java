package com.rallazo.flowcaster;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorsara.libsldp.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.HostSurfaceView.class)
public class IcecastPlaybackTest {
    private Process mIcecast;
    private Process mSource;
    private ActivityController<PlayerActivity> mPlayer;

    @After
    public void tearDown() {
        if (mPlayer != null) {
            mPlayer.pause().stop().destroy();
        }
        mSource.destroy();
        mIcecast.destroy();
    }

    private static boolean setTitle(String title) throws Exception {
        HttpURLConnection admin = (HttpURLConnection) new URL("http://127.0.0.1:18000/admin/metadata?mount=/tone.mp3"
                + "&mode=updinfo&song=" + title.replace(" ", "%20")).openConnection();
        admin.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("admin:hackme".getBytes(StandardCharsets.UTF_8)));
        return admin.getResponseCode() == 200;
    }

    @Test
    public void savedMp3MountPlaysAndShowsTheTitleSetOnTheServer() throws Exception {
        mIcecast = new ProcessBuilder("icecast2", "-c", "src/test/resources/icecast.xml").inheritIO().start();
        Thread.sleep(1000);
        mSource = Host.ffmpeg("-re", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-c:a", "libmp3lame",
                "-b:a", "128k", "-content_type", "audio/mpeg", "-f", "mp3",
                "icecast://source:hackme@127.0.0.1:18000/tone.mp3");
        Thread.sleep(1500);
        Host.setUp();
        new Stream("tone", "http://127.0.0.1:18000/tone.mp3").save();
        StreamListActivity list = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        StreamListTest.rows(list).getChildAt(0).performClick();
        mPlayer = Robolectric.buildActivity(PlayerActivity.class,
                org.robolectric.Shadows.shadowOf(list).getNextStartedActivity()).setup();
        Host.createSurface(mPlayer.get().mPlaybackView, 1280, 720);

        assertTrue(Host.runUntil(15000, () -> mPlayer.get().mIndicator.getVisibility() == View.GONE));
        assertTrue(setTitle("Test Title"));
        assertTrue(Host.TOASTS.toString(), Host.runUntil(10000, () -> Host.TOASTS.contains("Test Title")));
    }
}
