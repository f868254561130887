package com.rallazo.flowcaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dorsara.libsldp.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.HostSurfaceView.class, Host.HostMediaSync.class})
public class SrtPlaybackTest {
    private Process mSender;
    private ActivityController<PlayerActivity> mPlayer;

    @After
    public void tearDown() {
        if (mPlayer != null) {
            mPlayer.pause().stop().destroy();
        }
        mSender.destroy();
    }

    @Test
    public void savedCallerStreamWithPassphrasePlays() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(Host.LIVE_SOURCE));
        args.addAll(Arrays.asList("-t", "30", "-f", "mpegts",
                "srt://127.0.0.1:19010?mode=listener&passphrase=secretpass1&pbkeylen=16"));
        mSender = Host.ffmpeg(args.toArray(new String[0]));
        Host.setUp();
        Stream stream = new Stream("srt", "srt://127.0.0.1:19010");
        stream.passphrase = "secretpass1";
        stream.pbkeylen = 16;
        stream.latency = 200;
        stream.save();
        StreamListActivity list = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        StreamListTest.rows(list).getChildAt(0).performClick();
        mPlayer = Robolectric.buildActivity(PlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Host.createSurface(mPlayer.get().mPlaybackView, 1280, 720);

        assertTrue(Host.TOASTS.toString(), Host.runUntil(20000, () -> Host.TOASTS.contains("Video: 640x360")
                && mPlayer.get().mIndicator.getVisibility() == View.GONE));
    }
}
