package com.rallazo.flowcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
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
public class RtmpPlaybackTest {
    private Process mServer;
    private ActivityController<PlayerActivity> mPlayer;

    @After
    public void tearDown() {
        if (mPlayer != null) {
            mPlayer.pause().stop().destroy();
        }
        if (mServer != null) {
            mServer.destroy();
        }
    }

    @Test
    public void linkToAPortWhereNothingListensShowsTheConnectionFailure() {
        Host.setUp();
        mPlayer = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rtmp://127.0.0.1:19359/live/stream"))).setup();
        Host.createSurface(mPlayer.get().mPlaybackView, 1280, 720);
        String failure = mPlayer.get().getString(R.string.connection_status_conn_fail);
        assertTrue(Host.TOASTS.toString(), Host.runUntil(10000, () -> Host.TOASTS.contains(failure)));
    }

    @Test
    public void savedRtmpStreamTappedInListPlaysWithSizeAndMetadata() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(Host.LIVE_SOURCE));
        args.addAll(Arrays.asList("-t", "30", "-f", "flv", "-listen", "1", "rtmp://127.0.0.1:19350/live/stream"));
        mServer = Host.ffmpeg(args.toArray(new String[0]));
        Host.setUp();
        new Stream("test pattern", "rtmp://127.0.0.1:19350/live/stream").save();

        StreamListActivity list = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        StreamListTest.rows(list).getChildAt(0).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();

        mPlayer = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        Thread.sleep(1000);
        Host.createSurface(mPlayer.get().mPlaybackView, 1280, 720);
        assertTrue(Host.TOASTS.toString(), Host.runUntil(20000,
                () -> Host.TOASTS.contains("Video: 640x360") && Host.TOASTS.toString().contains("videocodecid")
                        && mPlayer.get().mIndicator.getVisibility() == View.GONE));
        assertEquals(0, Host.LENGTH_PREFIXED.get());
    }
}
