package com.rallazo.flowcaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsara.libsldp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, under Robolectric, and plays the host for a while (README):
 * -Dlink=URL plays a link; otherwise the stream list opens, -Dadd="name|url" saves a stream through
 * the wizard, -Dimport=PATH imports a playlist file (the document picker's part), -Dtap=N taps
 * row N, -Dlong=N -Daction=K long-presses it and picks action K (0 edit, 1 play with snapshots,
 * 2 delete); -Dquality=TITLE, once playing, taps the picture, opens the quality menu, prints its
 * items and picks that one; -DdoubleTap=S double-taps the player after S seconds; -Dseconds=N runs
 * for N seconds. Toasts, list rows, menu items and the app's log go to stdout; the window goes to
 * target/screen.png, drawn in native graphics mode (with -Dquality, as the menu opens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.HostSurfaceView.class, Host.HostEGL.class, Host.HostMediaSync.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Main {
    private int mToastsShown;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host.setUp();
        long seconds = Long.getLong("seconds", 20);
        String link = System.getProperty("link");
        ActivityController<? extends Activity> controller;
        if (link != null) {
            controller = Robolectric.buildActivity(PlayerActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        } else {
            controller = Robolectric.buildActivity(StreamListActivity.class).setup();
            StreamListActivity list = (StreamListActivity) controller.get();
            String add = System.getProperty("add");
            if (add != null) {
                shadowOf(list).clickMenuItem(R.string.add);
                Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
                StreamWizard wizard = Robolectric.buildActivity(StreamWizard.class, intent).setup().get();
                String[] nameAndUrl = add.split("\\|", 2);
                ((TextView) wizard.findViewById(R.id.conn_name)).setText(nameAndUrl[0]);
                ((TextView) wizard.findViewById(R.id.conn_uri)).setText(nameAndUrl[1]);
                wizard.findViewById(R.id.save_button).performClick();
                printToasts();
                shadowOf(list).receiveResult(intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
            }
            String playlist = System.getProperty("import");
            if (playlist != null) {
                shadowOf(list).clickMenuItem(R.string.import_playlist);
                Intent pick = shadowOf(list).getNextStartedActivity();
                shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(playlist))));
                printToasts();
            }
            RecyclerView rows = StreamListTest.rows(list);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("ROW " + i + ": " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                        + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
            if (System.getProperty("tap") != null) {
                rows.getChildAt(Integer.getInteger("tap")).performClick();
            } else if (System.getProperty("long") != null) {
                rows.getChildAt(Integer.getInteger("long")).performLongClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                        .performItemClick(null, Integer.getInteger("action", 0), 0);
            }
            Intent next = shadowOf(list).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().contains("Player")) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(cls, next).setup();
            }
        }
        Activity screen = controller.get();
        if (screen instanceof PlayerActivity) {
            Host.createSurface(((PlayerActivity) screen).mPlaybackView, 1280, 720);
        }
        long doubleTapMs = (long) (Double.parseDouble(System.getProperty("doubleTap", "-1")) * 1000);
        String quality = System.getProperty("quality");
        long end = System.currentTimeMillis() + seconds * 1000;
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Host.runUntil(100, () -> false);
            if (screen instanceof PlayerActivityFX) {
                ((PlayerActivityFX) screen).onFrameAvailable(null); // the decoder's frame on the texture
            }
            printToasts();
            if (doubleTapMs >= 0 && System.currentTimeMillis() - start >= doubleTapMs) {
                doubleTapMs = -1;
                tap(((PlayerActivity) screen).mPlaybackView, 2);
            }
            if (quality != null && screen instanceof PlayerActivity && ((PlayerActivity) screen).mPlayer != null
                    && ((PlayerActivity) screen).mIndicator.getVisibility() == View.GONE) {
                pickQuality((PlayerActivity) screen, quality);
                quality = null;
            }
        }
        if (quality != null || System.getProperty("quality") == null) { // else written as the menu opened
            writeScreen(screen);
        }
        controller.pause().stop().destroy();
    }

    /** The user taps the picture, then the quality button, and picks the item with that title. */
    private void pickQuality(PlayerActivity player, String title) throws Exception {
        tap(player.mPlaybackView, 1);
        Host.runUntil(1000, () -> player.mControlsBar.getVisibility() == View.VISIBLE);
        printToasts();
        player.mVideoQuality.performClick();
        writeScreen(player);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("QUALITY " + i + ": " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
        }
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
    }

    private static void writeScreen(Activity screen) throws Exception {
        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void printToasts() {
        Host.noteToast();
        while (mToastsShown < Host.TOASTS.size()) {
            System.out.println("TOAST: " + Host.TOASTS.get(mToastsShown++));
        }
    }

    private static void tap(View view, int times) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 2 * times; i++) {
            int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 100, 0));
            now += 50;
        }
    }
}
