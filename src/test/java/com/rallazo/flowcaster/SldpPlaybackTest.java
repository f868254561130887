package com.rallazo.flowcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.dorsara.libsldp.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import sldpserver.SldpServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.HostSurfaceView.class, Host.HostMediaSync.class})
public class SldpPlaybackTest {
    private SldpServer mServer;
    private ActivityController<PlayerActivity> mPlayer;

    @After
    public void tearDown() throws Exception {
        if (mPlayer != null) {
            mPlayer.pause().stop().destroy();
        }
        if (mServer != null) {
            mServer.close();
        }
    }

    private PlayerActivity play(Stream stream, boolean wallClock) throws Exception {
        mServer = new SldpServer(18081, new File("target/media"), wallClock);
        Host.setUp();
        stream.save();
        StreamListActivity list = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        StreamListTest.rows(list).getChildAt(0).performClick();
        mPlayer = Robolectric.buildActivity(PlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Host.createSurface(mPlayer.get().mPlaybackView, 1280, 720);
        return mPlayer.get();
    }

    @Test
    public void savedStreamPlaysAndSwitchesToTheQualityPicked() throws Exception {
        PlayerActivity player = play(new Stream("sldp", "sldp://127.0.0.1:18081/live/stream"), true);
        assertTrue(Host.TOASTS.toString(), Host.runUntil(15000, () -> Host.TOASTS.contains("Video: 640x360")
                && player.mIndicator.getVisibility() == View.GONE));

        player.mVideoQuality.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        assertEquals("720p", menu.getItem(0).getTitle().toString());
        assertEquals("360p", menu.getItem(1).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, player.mVideoQuality.getVisibility());
        assertEquals(View.GONE, player.mAudioQuality.getVisibility()); // one audio rendition

        assertTrue(Host.TOASTS.toString(), Host.runUntil(10000, () -> Host.TOASTS.contains("Video: 1280x720")));
        assertTrue(Host.runUntil(5000, () -> ShadowLog.getLogsForTag("SldpPlayer").stream()
                .anyMatch(log -> log.msg.contains("onBufferRelease") && log.msg.endsWith("live/stream_360"))));
    }

    @Test
    public void linkWithQueryPlaysAndAbrClimbsTo720p() throws Exception {
        mServer = new SldpServer(18081, new File("target/media"), true);
        Host.setUp();
        mPlayer = Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("videoqc://sldp://127.0.0.1:18081/live/stream?offset=2000&buffering=500&token=abc"))).setup();
        // a key before the surface, and so the player, is there
        mPlayer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Host.createSurface(mPlayer.get().mPlaybackView, 1280, 720);
        assertTrue(Host.TOASTS.toString(), Host.runUntil(15000, () -> Host.TOASTS.contains("Video: 640x360")
                && mPlayer.get().mIndicator.getVisibility() == View.GONE));
        assertTrue(Host.TOASTS.toString(), Host.runUntil(40000, () -> Host.TOASTS.contains("Video: 1280x720")));

        // release() alone, without releaseConnection, ends ABR probing too
        List<Thread> probeTimers = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toList());
        assertFalse(probeTimers.isEmpty());
        mPlayer.get().mPlayer.release();
        mPlayer.get().mPlayer = null;
        assertTrue(Host.runUntil(2000, () -> probeTimers.stream().noneMatch(Thread::isAlive)));
    }

    @Test
    public void streamTheServerDoesNotHaveIsRefused() throws Exception {
        PlayerActivity player = play(new Stream("none", "sldp://127.0.0.1:18081/live/nothing"), true);
        String failure = player.getString(R.string.connection_status_conn_fail);
        assertTrue(Host.TOASTS.toString(), Host.runUntil(10000, () -> Host.TOASTS.contains(failure)));
    }

    @Test
    public void linkWithoutAppRefusedByTheLibraryShowsNoControls() throws Exception {
        mPlayer = Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("sldp://127.0.0.1:18081/stream"))).setup();
        Host.createSurface(mPlayer.get().mPlaybackView, 1280, 720);
        mPlayer.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.GONE, mPlayer.get().mControlsBar.getVisibility());
    }

    @Test
    public void steadyModeWithoutWallClockIsReportedAndRecorded() throws Exception {
        Stream stream = new Stream("steady", "sldp://127.0.0.1:18081/live/stream");
        stream.steady_enabled = true;
        PlayerActivity player = play(stream, false);
        String unsupported = player.getString(R.string.steady_unsupported);
        assertTrue(Host.TOASTS.toString(), Host.runUntil(15000, () -> Host.TOASTS.contains(unsupported)));
        assertTrue(Stream.findById(Stream.class, stream.getId()).steady_unsupported);
    }
}
