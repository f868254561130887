package com.rallazo.flowcaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StreamListTest {

    /** The list of the launcher, laid out on a phone-sized screen. */
    static RecyclerView rows(Activity activity) {
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        shadowOf(activity.getMainLooper()).idle();
        return list;
    }

    private static String rowText(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void listsStreamsAndOpensPlayerWizardAndDelete() {
        Stream first = new Stream("first", "rtmp://127.0.0.1/live/one");
        first.save();
        Stream second = new Stream("second", "sldp://127.0.0.1/live/two");
        second.save();
        StreamListActivity activity = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        RecyclerView list = rows(activity);
        assertEquals(2, list.getChildCount());
        assertEquals("first | rtmp://127.0.0.1/live/one", rowText(list, 0));
        assertEquals("second | sldp://127.0.0.1/live/two", rowText(list, 1));

        list.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals((long) first.getId(), play.getLongExtra("id", -1));
        assertEquals(Uri.parse(first.uri), play.getData());

        list.getChildAt(1).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamWizard.class.getName(), edit.getComponent().getClassName());
        assertEquals((long) second.getId(), edit.getLongExtra("id", -1));

        list.getChildAt(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals(1, rows(activity).getChildCount());
        assertEquals(1, Stream.count(Stream.class));
    }

    @Test
    public void importsPlaylistEntriesThatAreUrls() throws Exception {
        File playlist = File.createTempFile("streams", ".m3u");
        Files.write(playlist.toPath(), ("#EXTM3U\n#EXTINF:-1,Titled stream\nrtmp://127.0.0.1/live/one\n"
                + "sldp://127.0.0.1/live/two\nnot a url\n").getBytes(StandardCharsets.UTF_8));
        StreamListActivity activity = Robolectric.buildActivity(StreamListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.string.import_playlist);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(playlist)));

        assertEquals("Imported: 2", ShadowToast.getTextOfLatestToast());
        RecyclerView list = rows(activity);
        assertEquals("Titled stream | rtmp://127.0.0.1/live/one", rowText(list, 0));
        assertEquals("sldp://127.0.0.1/live/two | sldp://127.0.0.1/live/two", rowText(list, 1));
    }
}
