package com.rallazo.flowcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorsara.libsldp.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

import sldpserver.SldpServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.HostSurfaceView.class, Host.HostEGL.class, Host.HostGLES20.class})
public class SnapshotTest {
    private SldpServer mServer;
    private ActivityController<PlayerActivityFX> mPlayer;

    @After
    public void tearDown() throws Exception {
        if (mPlayer != null) {
            mPlayer.pause().stop().destroy();
        }
        mServer.close();
    }

    @Test
    public void doubleTapSavesTheNextFrameAsPng() throws Exception {
        mServer = new SldpServer(18082, new File("target/media"), true);
        Host.setUp();
        new Stream("snap", "sldp://127.0.0.1:18082/live/stream").save();
        StreamListActivity list = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        StreamListTest.rows(list).getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        mPlayer = Robolectric.buildActivity(PlayerActivityFX.class, shadowOf(list).getNextStartedActivity()).setup();
        PlayerActivityFX player = mPlayer.get();
        Host.createSurface(player.mPlaybackView, 640, 360);
        assertTrue(Host.runUntil(15000, () -> player.mIndicator.getVisibility() == View.GONE));

        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN}) {
            player.mPlaybackView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
            now += 50;
        }
        player.onFrameAvailable(null);
        String prefix = player.getString(R.string.snapshot_saved, "");
        assertTrue(Host.TOASTS.toString(), Host.runUntil(5000,
                () -> Host.TOASTS.stream().anyMatch(t -> t.startsWith(prefix + "content://"))));
        String toast = Host.TOASTS.stream().filter(t -> t.startsWith(prefix)).findFirst().get();
        Uri image = Uri.parse(toast.substring(prefix.length()));
        assertTrue(Host.runUntil(5000, () -> isPending(player, image) == 0));
        try (InputStream in = player.getContentResolver().openInputStream(image)) {
            Bitmap png = BitmapFactory.decodeStream(in);
            assertEquals(640, png.getWidth());
            assertEquals(360, png.getHeight());
            assertEquals(Color.WHITE, png.getPixel(0, 0)); // the frame drawn, not the buffer after a swap
        }
    }

    private static int isPending(PlayerActivityFX player, Uri image) {
        try (Cursor cursor = player.getContentResolver().query(image,
                new String[]{MediaStore.Images.Media.IS_PENDING}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
