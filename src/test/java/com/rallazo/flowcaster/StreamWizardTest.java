package com.rallazo.flowcaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamWizardTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    @Test
    public void savesSrtStreamFromUrlAndLoadsItAgain() {
        StreamWizard wizard = Robolectric.buildActivity(StreamWizard.class).setup().get();
        type(wizard, R.id.conn_name, "camera");
        type(wizard, R.id.conn_uri, "srt://127.0.0.1:9000?password=secretpass1&keylen=24&latency=300");

        assertEquals("srt://127.0.0.1:9000", text(wizard, R.id.conn_uri));
        assertEquals("secretpass1", text(wizard, R.id.conn_passphrase));
        assertEquals("300", text(wizard, R.id.latency_edittext));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.passphrase_wrapper).getVisibility());

        wizard.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        long id = shadowOf(wizard).getResultIntent().getLongExtra("id", -1);
        Stream stream = Stream.findById(Stream.class, id);
        assertEquals("camera", stream.name);
        assertEquals("srt://127.0.0.1:9000", stream.uri);
        assertEquals("secretpass1", stream.passphrase);
        assertEquals(24, stream.pbkeylen);
        assertEquals(300, stream.latency);

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), StreamWizard.class)
                .putExtra("id", id);
        StreamWizard again = Robolectric.buildActivity(StreamWizard.class, edit).setup().get();
        assertEquals("camera", text(again, R.id.conn_name));
        assertEquals("srt://127.0.0.1:9000", text(again, R.id.conn_uri));
        assertEquals("secretpass1", text(again, R.id.conn_passphrase));
        assertEquals(1, ((Spinner) again.findViewById(R.id.pbkeylen_spinner)).getSelectedItemPosition());
    }

    @Test
    public void newStreamKeepsOptionsOfOtherSchemesUntilUrlIsTyped() {
        StreamWizard wizard = Robolectric.buildActivity(StreamWizard.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the SRT mode spinner's first selection
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.steady).getVisibility());
    }

    @Test
    public void refusesEmptyUrlAndShortPassphrase() {
        StreamWizard wizard = Robolectric.buildActivity(StreamWizard.class).setup().get();
        wizard.findViewById(R.id.save_button).performClick();
        assertEquals(wizard.getString(R.string.no_url), ShadowToast.getTextOfLatestToast());

        type(wizard, R.id.conn_uri, "srt://127.0.0.1:9000");
        type(wizard, R.id.conn_passphrase, "short");
        wizard.findViewById(R.id.save_button).performClick();
        assertEquals(wizard.getString(R.string.passphrase_too_short), ShadowToast.getTextOfLatestToast());

        type(wizard, R.id.conn_uri, "sldp://127.0.0.1/live/stream?buffering=abc");
        wizard.findViewById(R.id.save_button).performClick();
        assertEquals(wizard.getString(R.string.valid_buffering), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Stream.count(Stream.class));
    }
}
