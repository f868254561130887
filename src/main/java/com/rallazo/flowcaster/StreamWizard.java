/*
 * Provides the screen that creates or edits a saved stream connection. onCreate binds the layout
 * views and wires each spinner to a listener that copies the chosen position into a field such as
 * mOffsetValue, mPbkeylen, mSrtMode or mMode. When an "id" extra is given, onCreate also loads
 * that Stream and fills the controls from it. A text watcher on the URL field copies query
 * parameters from a pasted link into the other controls, strips the query and calls
 * showSupportedOptions, which shows only the option groups that fit the URL scheme. onSaveClick
 * validates the inputs, writes them and those spinner fields into the Stream, saves it and returns
 * its id as the activity result.
 */
package com.rallazo.flowcaster;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallazo.flowcaster.utils.SessionManager;
import com.dorsara.libsldp.SldpPlayer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class StreamWizard extends AppCompatActivity {

    private static final String TAG = "ConnectionWizard";

    /**
     * Set in onCreate before bindControls, because bindControls and the focus wiring read it to
     * skip TV-only differences.
     */
    boolean mRunOnTV;

    EditText mLatencyEditText;
    EditText mBufferingEditText;
    TextView mNameEdit;
    TextView mUriEdit;
    TextView mIpList;
    Spinner mModeSpinner;
    Spinner mOffsetSpinner;
    Spinner mSteadySpinner;
    Spinner mSrtModeSpinner;
    TextView mBitrate;
    TextView mSrtModeHint;
    TextView mPassphraseEdit;
    Spinner mPbkeylenSpinner;
    Spinner mTypeSpinner;
    TextView mMaxbwEdit;
    TextView mStreamidEdit;
    ImageView mUnsupportedIcon;

    View mLatencyWrapper;
    View mSldpOffsetWrapper;
    View mSteadyWrapper;
    View mModeWrapper;
    View mHttpSourceTypeWrapper;
    View mBitrateWrapper;
    View mSrtModeWrapper;
    View mPassphraseWrapper;
    View mPbkeylenWrapper;
    View mMaxbwWrapper;
    View mStreamidWrapper;

    SessionManager sessionManager;

    private Toast mToast;
    private Stream mStream;

    /**
     * Parallel to mOffsetArray: the label at each spinner position names the offset in seconds at
     * the same index.
     */
    private final String[] mOffsetLabels = {
        "None", "2 sec.", "5 sec.", "10 sec."
    };
    private final int[] mOffsetArray = {
        0, 2, 5, 10
    };
    /**
     * Offset in seconds for the selected position; onSaveClick multiplies it by 1000 before
     * storing.
     */
    private int mOffsetValue;

    private final String[] mTypeLabels = {
            "Auto", "HLS", "DASH"
    };
    /**
     * Parallel to mTypeLabels. onCreate restores the spinner with setSelection(mStream.type), so
     * the stored type value is used directly as a position.
     */
    private final int[] mTypeArray = {
            SettingsUtils.TYPE_AUTO, SettingsUtils.TYPE_HLS, SettingsUtils.TYPE_DASH
    };
    private int mTypeValue;

    private static final int[] mPbkeylenArray = {
        16, 24, 32
    };
    /**
     * Key length in bytes, kept in step with mPbkeylenSpinner; defaults to 16, the first entry of
     * mPbkeylenArray.
     */
    private int mPbkeylen = 16;
    private int mSrtMode = 0; // caller mode
    private final String[] mSrtModeLabels = {
        "Caller", "Listener", "Rendezvous"
    };
    /**
     * Each value equals its position, so the spinner position and the stored srt_mode are
     * interchangeable, as in setSelection(mStream.srt_mode).
     */
    private final int[] mSrtModeArray = {
            0, 1, 2
    };

    /**
     * Hides the soft keyboard when a field or spinner loses focus. onCreate attaches it to text
     * fields only when not on a TV; setSpinner attaches it to every spinner it wires.
     */
    View.OnFocusChangeListener mFocusListener = (v, hasFocus) -> {
        if (!hasFocus) {
            hideKeyboard(v);
        }
    };

    private final AdapterView.OnItemSelectedListener mOffsetSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            mOffsetValue = mOffsetArray[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Extends the no-op OnItemSelectedListener below, so it only overrides onItemSelected.
     */
    private final AdapterView.OnItemSelectedListener mTypeSelectListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            mTypeValue = mTypeArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mSteadySelectListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // Position 0 means steady mode is off. The warning icon appears only when steady is
            // chosen and the loaded stream is marked steady_unsupported. A new stream is null
            // here, so the icon stays hidden.
            boolean unsupported = position > 0 && mStream != null && mStream.steady_unsupported;
            mUnsupportedIcon.setVisibility(unsupported ? View.VISIBLE : View.INVISIBLE);
        }
    };

    private final AdapterView.OnItemSelectedListener mPbkeylenSelectListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            mPbkeylen = mPbkeylenArray[position];
        }
    };

    protected SldpPlayer.MODE mMode = SldpPlayer.MODE.AUDIO_VIDEO;
    /**
     * Order must match R.array.mode_entries, since the spinner position indexes this array.
     * onSaveClick stores the enum ordinal and onCreate reuses it as a spinner position, so this
     * order should also follow the enum's declaration order.
     */
    protected static final SldpPlayer.MODE mModeArray[] = new SldpPlayer.MODE[]{
            SldpPlayer.MODE.AUDIO_VIDEO, SldpPlayer.MODE.VIDEO_ONLY, SldpPlayer.MODE.AUDIO_ONLY};

    private final AdapterView.OnItemSelectedListener mModeSelectListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            mMode = mModeArray[position];
        }
    };

    private final AdapterView.OnItemSelectedListener mSrtModeSelectListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // Changing the SRT mode refreshes the hint and IP list visibility immediately, for an
            // SRT URL only, so the spinner's first selection keeps other schemes' options.
            mSrtMode = mSrtModeArray[position];
            if (SettingsUtils.UriResult.isSrt(Uri.parse(mUriEdit.getText().toString().trim()).getScheme())) {
                showSupportedOptions("srt");
            }
        }
    };

    private final TextWatcher mUriChangeListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Suppose input is "videoqc://srt://host:port/?password=PASSPHRASE&keylen=KEYSIZE..."
        @Override
        public void afterTextChanged(Editable s) {
            try {
                String valStr;
                int pos;

                String urlStr = s.toString().trim();

                if (urlStr.substring(0, Math.min(urlStr.length(),10)).contains("videoqc://")) {
                    urlStr = urlStr.substring(10, urlStr.length());
                    pos = urlStr.indexOf("//");
                    if ( pos > 0 ) {
                        if ( urlStr.charAt(pos-1) != ':') {
                            urlStr = urlStr.substring(0, pos) + ":" + urlStr.substring(pos);
                        }
                    }
                }

                // Unregistered parameters must be allowed, or the sanitizer would drop every query
                // key, since none are registered.
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
                sanitizer.setAllowUnregisteredParamaters(true);
                sanitizer.parseUrl(urlStr);

                // parse srt passphrase
                String pass = sanitizer.getValue("password");
                // Empty or absent values leave the current field text alone; the same rule holds
                // for every parameter below.
                if (pass != null && pass.length() > 0) {
                    mPassphraseEdit.setText(pass);
                }

                // Only "16", "24" or "32" change mPbkeylen; any other value keeps the previous
                // length, and the loop still re-selects the spinner entry matching it.
                valStr = sanitizer.getValue("keylen");
                if (valStr != null && valStr.length() > 0) {
                    if (valStr.equals("16")) {
                        mPbkeylen = 16;
                    } else if (valStr.equals("24")) {
                        mPbkeylen = 24;
                    } else if (valStr.equals("32")) {
                        mPbkeylen = 32;
                    }
                    int idx = 0;
                    for (int key_length : mPbkeylenArray) {
                        if (mPbkeylen == key_length) {
                            mPbkeylenSpinner.setSelection(idx);
                            break;
                        }
                        ++idx;
                    }
                }

                // "push" is treated as caller. An unknown value keeps the current mSrtMode, and
                // the spinner is still set to it.
                valStr = sanitizer.getValue("mode");
                if (valStr != null && valStr.length() > 0) {
                    if (valStr.equalsIgnoreCase("caller") || valStr.equalsIgnoreCase("push")) {
                        mSrtMode = 0;
                    } else if (valStr.equalsIgnoreCase("listener")) {
                        mSrtMode = 1;
                    } else if (valStr.equalsIgnoreCase("rendezvous")) {
                        mSrtMode = 2;
                    }
                    // setSelection may later fire mSrtModeSelectListener, which reads mUriEdit
                    // again and refreshes the SRT hint views.
                    mSrtModeSpinner.setSelection(mSrtMode);
                }

                valStr = sanitizer.getValue("buffering");
                if (valStr != null && valStr.length() > 0) {
                    mBufferingEditText.setText(valStr);
                }

                valStr = sanitizer.getValue("latency");
                if (valStr != null && valStr.length() > 0) {
                    mLatencyEditText.setText(valStr);
                }

                valStr = sanitizer.getValue("streamid");
                if (valStr != null && valStr.length() > 0) {
                    mStreamidEdit.setText(valStr);
                }

                // Writing the query-less URL back into the field runs this watcher again. That
                // pass finds no '?', so it sets no text and the recursion stops after one extra
                // call.
                pos = urlStr.indexOf('?');
                if ( pos > 0 ) {
                    mUriEdit.setText(urlStr.substring(0, pos));
                }

                // The scheme comes from urlStr, which still holds the query here; only the field
                // text was trimmed.
                showSupportedOptions(Uri.parse(urlStr).getScheme());

            } catch (NullPointerException npe) {
            }
        }
    };

    /**
     * Cancels the previous toast so a new message replaces it immediately instead of queueing
     * behind it.
     */
    protected void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(StreamWizard.this, message, Toast.LENGTH_LONG);
        mToast.show();
    }

    public void onSaveClick(View v) {
        String name = mNameEdit.getText().toString();
        String uri = mUriEdit.getText().toString();
        String buffering = mBufferingEditText.getText().toString();
        String latency = mLatencyEditText.getText().toString();

        if (uri.isEmpty()) {
            showToast(getString(R.string.no_url));
            return;
        }

        // SettingsUtils.parseUrl reports failure by leaving uri null and filling error, which is
        // shown to the user.
        SettingsUtils.UriResult urlRes = SettingsUtils.parseUrl(this, uri);

        if (urlRes.uri == null) {
            showToast(urlRes.error);
            return;
        }

        // The passphrase only applies to SRT, so it is cleared for other schemes before any later
        // read.
        if (!urlRes.isSrt()) {
            mPassphraseEdit.setText("");
        }

        // An empty name falls back to the host parsed from the URL, read back through the field.
        if (name.isEmpty()) {
            mNameEdit.setText(urlRes.host);
            name = mNameEdit.getText().toString();
        }

        // When the URL carried both username and password, the field is replaced with the URL
        // returned by parseUrl.
        if (urlRes.username != null && urlRes.password != null) {
            mUriEdit.setText(urlRes.uri);
        }

        // From here on the in-memory stream is changed. An early return below leaves it modified
        // but not saved.
        if (mStream == null) {
            mStream = new Stream(name, urlRes.uri);
        } else {
            mStream.name = name;
            mStream.uri = urlRes.uri;
        }

        if (urlRes.isSldp()) {
            // Steady is kept only for SLDP URLs. For any other scheme it is forced off, whatever
            // the spinner shows.
            mStream.steady_enabled = mSteadySpinner.getSelectedItemPosition() != 0;
        } else {
            mStream.steady_enabled = false;
        }

        if (urlRes.isSrt()) {
            mStream.srt_mode = mSrtMode;

            String passphrase = mPassphraseEdit.getText().toString();
            if (!passphrase.isEmpty()) {
                // Accepted passphrase lengths are 10 to 79 characters. An empty field stores null,
                // meaning no passphrase.
                if (passphrase.length() < 10) {
                    showToast(getString(R.string.passphrase_too_short));
                    return;
                } else if (passphrase.length() > 79) {
                    showToast(getString(R.string.passphrase_too_long));
                    return;
                } else {
                    mStream.passphrase = passphrase;
                }
            } else {
                mStream.passphrase = null;
            }

            mStream.pbkeylen = mPbkeylen;

            String streamid = mStreamidEdit.getText().toString();
            if (!streamid.isEmpty()) {
                // A stream id longer than 512 characters is refused; an empty one is stored as
                // null.
                if (streamid.length() > 512) {
                    showToast(getString(R.string.streamid_too_long));
                    return;
                } else {
                    mStream.streamid = streamid;
                }
            } else {
                mStream.streamid = null;
            }

            try {
                // Only a positive parsed value replaces maxbw. Empty, non-numeric, zero or
                // negative text keeps the stored value.
                int maxbw = Integer.parseInt(mMaxbwEdit.getText().toString());
                if (maxbw > 0) {
                    mStream.maxbw = maxbw;
                }
            } catch (NumberFormatException e) {
            }
        }
        // Buffering must be an integer from 0 to 30000 inclusive; other text is refused too. The
        // accepted value is also stored in the session.
        if(!buffering.matches("\\d{1,5}") || Integer.parseInt(buffering) > 30000){
            showToast(getString(R.string.valid_buffering)) ;
            return;
        }else{
            mStream.buffering = Integer.parseInt(buffering);
            sessionManager.setBuffering(Integer.parseInt(buffering));
        }
        // Same check as buffering. The regex runs first, so parseInt only sees 1 to 5 digits and
        // cannot throw. Example: "45000" passes the regex but fails the limit; "-5" or "" fails
        // the regex.
        if(!latency.matches("\\d{1,5}") || Integer.parseInt(latency) > 30000){
            showToast(getString(R.string.valid_latency)) ;
            return;
        }else{
            mStream.latency = Integer.parseInt(latency);
            sessionManager.setLatency(Integer.parseInt(latency));
        }
        try {
            // The field is in kilobits; the line below scales it. Example: "2500" becomes 2500000,
            // and empty or non-numeric text gives 0.
            mStream.bitrate = Integer.parseInt(mBitrate.getText().toString());
        } catch (NumberFormatException e) {
            mStream.bitrate = 0;
        }
        mStream.bitrate *= 1000;

        // Stored in milliseconds. Example: position 2 gives 5 seconds, stored as 5000.
        mStream.offset = 1000*mOffsetValue;

        // Reads back the buffering value just stored into the session above.
        mStream.buffering = sessionManager.getBuffering();

        mStream.type = mTypeValue;

        // HTTP URLs always store AUDIO_VIDEO; other schemes store the ordinal of the mode picked
        // in the spinner.
        mStream.mode = (urlRes.isHttp() ? SldpPlayer.MODE.AUDIO_VIDEO : mMode).ordinal();

        mStream.save();

        // The caller receives the saved row's id under the same "id" key that onCreate reads.
        Bundle bundle = new Bundle();
        bundle.putLong("id", mStream.getId());
        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Builds the adapter from a string-array resource; the overload below takes the labels in
     * code.
     */
    private void setupSpinner(Spinner spinner, int entries, final AdapterView.OnItemSelectedListener selectListener) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entries, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            setSpinner(spinner, adapter, selectListener);
    }

    private void setupSpinner(Spinner spinner, String[] labels, final AdapterView.OnItemSelectedListener selectListener) {
        // A raw ArrayAdapter, so it can be passed where setSpinner expects
        // ArrayAdapter<CharSequence>.
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setSpinner(spinner, adapter, selectListener);
    }

    private void setSpinner(Spinner spinner, ArrayAdapter<CharSequence> adapter, final AdapterView.OnItemSelectedListener selectListener) {
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(selectListener);
        spinner.setOnFocusChangeListener(mFocusListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = SessionManager.getInstance();
        UiModeManager uiManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        mRunOnTV = uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        setContentView(R.layout.wizard);
        bindControls();

        // Needs bindControls to have run first: mIpList is only bound when not on a TV, and
        // fillIpList does nothing when it is null.
        fillIpList();

        mNameEdit.setSelected(true);
        if (!mRunOnTV) {
            mNameEdit.setOnFocusChangeListener(mFocusListener);
            mUriEdit.setOnFocusChangeListener(mFocusListener);
        }

        setupSpinner(mModeSpinner, R.array.mode_entries, mModeSelectListener);
        setupSpinner(mOffsetSpinner, mOffsetLabels, mOffsetSelectListener);
        setupSpinner(mTypeSpinner, mTypeLabels, mTypeSelectListener);
        mBufferingEditText.setText(String.valueOf(sessionManager.getBuffering()));
        mLatencyEditText.setText(String.valueOf(sessionManager.getLatency()));
        mSteadySpinner.setOnFocusChangeListener(mFocusListener);
        mSteadySpinner.setOnItemSelectedListener(mSteadySelectListener);
        mUnsupportedIcon.setOnClickListener(view -> {
            mToast = Toast.makeText(view.getContext(), R.string.steady_unsupported, Toast.LENGTH_LONG);
            mToast.show();
        });

        if (!mRunOnTV) {
            mPassphraseEdit.setOnFocusChangeListener(mFocusListener);
            mMaxbwEdit.setOnFocusChangeListener(mFocusListener);
            mStreamidEdit.setOnFocusChangeListener(mFocusListener);
        }

        setupSpinner(mSrtModeSpinner, mSrtModeLabels, mSrtModeSelectListener);
        setupSpinner(mPbkeylenSpinner, R.array.pbkeylen_entries, mPbkeylenSelectListener);

        // -1 means no stream is given, so mStream stays null until onSaveClick creates one.
        long id = getIntent().getLongExtra("id", -1);

        mUnsupportedIcon.setVisibility(View.INVISIBLE);

        if (id != -1) {
            mStream = Stream.findById(Stream.class, id);
            // Fills defaults for zero fields before any control is populated from the stream.
            migrate(mStream);

            mNameEdit.setText(mStream.name);
            mUriEdit.setText(mStream.uri);
            // The stored mode ordinal is used directly as the spinner position.
            mModeSpinner.setSelection(mStream.mode);
            mTypeSpinner.setSelection(mStream.type);

            int i = 0;
            // Stored offsets are in milliseconds. Example: 5000 matches 1000 * 5 at index 2. A
            // value matching no entry leaves the spinner at its default.
            for (int offset : mOffsetArray) {
                if (mStream.offset == 1000 * offset) {
                    mOffsetSpinner.setSelection(i);
                    break;
                }
                ++i;
            }

            mStream.buffering = sessionManager.getLatency();
            if (mStream.bitrate > 0) {
                // Shown in kilobits, the inverse of the scaling in onSaveClick: 2500000 is shown
                // as 2500.
                mBitrate.setText(Integer.toString(mStream.bitrate / 1000));
            }

            mSteadySpinner.setSelection(mStream.steady_enabled ? 1 : 0);
            if (mStream.steady_unsupported && mStream.steady_enabled) {
                mUnsupportedIcon.setVisibility(View.VISIBLE);
            }

            mSrtModeSpinner.setSelection(mStream.srt_mode);

            i = 0;
            for (int key_length : mPbkeylenArray) {
                if (mStream.pbkeylen == key_length) {
                    mPbkeylenSpinner.setSelection(i);
                    break;
                }
                ++i;
            }
            if (mStream.passphrase != null) {
                mPassphraseEdit.setText(mStream.passphrase);
            }
            if (mStream.maxbw > 0) {
                mMaxbwEdit.setText(Integer.toString(mStream.maxbw));
            }
            if (mStream.streamid != null) {
                mStreamidEdit.setText(mStream.streamid);
            }
            // Sets which option groups are visible for the loaded URL, because the text watcher is
            // not attached yet.
            showSupportedOptions(Uri.parse(mStream.uri).getScheme());
        }

        // Attached last so that filling mUriEdit from a saved stream above does not run the URL
        // parser.
        mUriEdit.addTextChangedListener(mUriChangeListener);
    }

    private void fillIpList() {
        if (mIpList != null) {
            // Enumerating network interfaces runs on a background thread. The text is then set
            // through runOnUiThread, because views may only be touched on the UI thread.
            new Thread(() -> {
                try {
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    List<String> ip_list = new ArrayList<>();
                    for (NetworkInterface ni : Collections.list(networkInterfaces)) {
                        // Loopback interfaces are skipped; each address of every other interface
                        // becomes one line.
                        if (!ni.isLoopback()) {
                            for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                                Log.d(TAG, ni.getDisplayName() + " : " + ia.getHostAddress());
                                ip_list.add(ia.getHostName());
                            }
                        }
                    }
                    runOnUiThread(() -> {
                        StringBuilder sb = new StringBuilder();
                        for (String ip : ip_list) {
                            sb.append(ip).append("\n");
                        }
                        if (sb.length() > 0) {
                            // Drops the trailing newline after the last address.
                            sb.setLength(sb.length() - 1);
                        }
                        mIpList.setText(String.format(getString(R.string.ip_addresses), sb.toString()));
                    });
                } catch (SocketException e) {
                }
            }).start();
        }
    }

    private void bindControls() {
        mNameEdit = findViewById(R.id.conn_name);
        mUriEdit = findViewById(R.id.conn_uri);

        mModeSpinner = findViewById(R.id.mode_spinner);
        mOffsetSpinner = findViewById(R.id.sldp_offset_spinner);
        mBufferingEditText = findViewById(R.id.buffering_edittext);
        mSteadySpinner = findViewById(R.id.steady_spinner);
        mTypeSpinner = findViewById(R.id.http_source_type_spinner);
        mBitrate = findViewById(R.id.preferred_bitrate);

        mPassphraseEdit = findViewById(R.id.conn_passphrase);
        mPbkeylenSpinner = findViewById(R.id.pbkeylen_spinner);
        mLatencyEditText = findViewById(R.id.latency_edittext);
        mMaxbwEdit = findViewById(R.id.conn_maxbw);
        mStreamidEdit = findViewById(R.id.conn_streamid);

        mUnsupportedIcon = findViewById(R.id.steadyUnsupportedIcon);

        mSrtModeWrapper = findViewById(R.id.srt_mode_wrapper);
        mSrtModeSpinner = findViewById(R.id.srt_mode_spinner);
        mPassphraseWrapper = findViewById(R.id.passphrase_wrapper);
        mPbkeylenWrapper = findViewById(R.id.pbkeylen);
        mLatencyWrapper = findViewById(R.id.latency);
        mMaxbwWrapper = findViewById(R.id.maxbw_wrapper);
        mStreamidWrapper = findViewById(R.id.streamid_wrapper);

        mHttpSourceTypeWrapper = findViewById(R.id.http_source_type);
        mSldpOffsetWrapper = findViewById(R.id.sldp_offset);
        mSteadyWrapper = findViewById(R.id.steady);
        mBitrateWrapper = findViewById(R.id.bitrate);
        mModeWrapper = findViewById(R.id.mode_wrapper);

        // On a TV the SRT hint and IP list are not bound and stay null; showSupportedOptions and
        // fillIpList check for that.
        if (!mRunOnTV) {
            mSrtModeHint = findViewById(R.id.srt_mode_hint);
            mIpList = findViewById(R.id.ip_list);
        }

        // The save button is wired here in code and calls onSaveClick.
        findViewById(R.id.save_button).setOnClickListener(this::onSaveClick);
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * A zero field is treated as unset. Buffering becomes 1000 and the key length becomes 16, the
     * first allowed value.
     */
    static void migrate(Stream stream) {
        if (stream.buffering == 0) {
            stream.buffering = 1000;
        }
        if (stream.pbkeylen == 0) {
            stream.pbkeylen = 16;
        }
    }

    /**
     * Each option group is shown only for the schemes it applies to and set to GONE otherwise, so
     * it takes no layout space.
     */
    private void showSupportedOptions(String scheme) {
        boolean is_srt = SettingsUtils.UriResult.isSrt(scheme);
        boolean is_sldp = SettingsUtils.UriResult.isSldp(scheme);
        boolean is_http = SettingsUtils.UriResult.isHttp(scheme);
        boolean is_rtmp = SettingsUtils.UriResult.isRtmp(scheme);
        mSrtModeWrapper.setVisibility(is_srt ? View.VISIBLE : View.GONE);
        mPassphraseWrapper.setVisibility(is_srt ? View.VISIBLE : View.GONE);
        mPbkeylenWrapper.setVisibility(is_srt ? View.VISIBLE : View.GONE);
        mLatencyWrapper.setVisibility(is_srt ? View.VISIBLE : View.GONE);
        mMaxbwWrapper.setVisibility(is_srt ? View.VISIBLE : View.GONE);
        mStreamidWrapper.setVisibility(is_srt ? View.VISIBLE : View.GONE);

        mHttpSourceTypeWrapper.setVisibility(is_http ? View.VISIBLE : View.GONE);
        mBitrateWrapper.setVisibility(is_sldp ? View.VISIBLE : View.GONE);
        mSldpOffsetWrapper.setVisibility(is_sldp ? View.VISIBLE : View.GONE);
        mSteadyWrapper.setVisibility(is_sldp ? View.VISIBLE : View.GONE);

        // The mode picker applies to RTMP, SRT and SLDP but not HTTP, which onSaveClick always
        // saves as AUDIO_VIDEO.
        mModeWrapper.setVisibility(is_rtmp || is_srt || is_sldp ? View.VISIBLE : View.GONE);

        // Both views are null on a TV, so this block is skipped there.
        if (mSrtModeHint != null && mIpList != null) {
            if (is_srt) {
                // Example: an SRT URL in listener mode (1) shows both the hint and the local
                // address list. Rendezvous (2) shows only the list, and caller (0) shows neither.
                switch (mSrtMode) {
                    case 1: // listener
                        mSrtModeHint.setVisibility(View.VISIBLE);
                        mIpList.setVisibility(View.VISIBLE);
                        break;
                    case 2: // rendezvous
                        mSrtModeHint.setVisibility(View.GONE);
                        mIpList.setVisibility(View.VISIBLE);
                        break;
                    case 0: // caller
                    default:
                        mSrtModeHint.setVisibility(View.GONE);
                        mIpList.setVisibility(View.GONE);
                        break;
                }
            } else {
                mSrtModeHint.setVisibility(View.GONE);
                mIpList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * No-op base listener, so the anonymous listeners above only override onItemSelected.
     */
    static class OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
