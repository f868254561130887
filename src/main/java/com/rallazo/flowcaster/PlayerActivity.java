/*
 * Plays a stream URI through SldpPlayer on a full-screen surface, and lets the viewer pick among
 * the stream's video and audio renditions by touch or remote keys. On create, the launching intent
 * is turned into player, SLDP and SRT configs. These come either from a saved Stream record named
 * by the "id" extra or from settings pulled out of the URI query. onStart adds a SurfaceView, and
 * once its surface exists createPlayer opens a connection. Surface destruction, onStop or a fatal
 * status tears it down through releasePlayer. Player callbacks drive the busy indicator, aspect
 * ratio, toasts and automatic reconnects, all keyed on mConnectionId, which releasePlayer resets
 * to -1.
 */
package com.rallazo.flowcaster;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.dorsara.libsldp.PlayerConfig;
import com.dorsara.libsldp.SldpConfig;
import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.SrtConfig;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers itself as the player's listener, so connection, playback and metadata callbacks all
 * land in this activity.
 */
public class PlayerActivity extends Activity implements SldpPlayer.PlayerListener {
    final String TAG = "PlayerActivity";
    ProgressBar mIndicator;
    LinearLayout mControlsBar;
    Button mVideoQuality;
    Button mAudioQuality;
    AspectFrameLayout mLayout;

    Handler mHandler;
    SldpPlayer mPlayer;
    Surface mPlaybackSurface;
    SurfaceTexture mTexture;
    SurfaceView mPlaybackView;
    TextureView mTextureView;
    /**
     * Id returned by createStream for the open connection, and -1 after releasePlayer; callbacks
     * and click handlers compare against it to ignore stale events.
     */
    int mConnectionId;
    /**
     * Primary key of the saved Stream record from the "id" extra, or -1 when the activity was
     * opened from a bare URI.
     */
    long mRecordId;
    /**
     * mUri is the address passed to the player, with recognised query settings stripped. mTitle
     * holds the last stream title taken from ICY metadata.
     */
    String mUri, mTitle;
    int mWidth, mHeight;
    Toast mToast;

    PlayerConfig mPlayerConfig;
    SldpConfig mSldpConfig;
    SrtConfig mSrtConfig;

    GestureDetectorCompat mDetector;


    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";

        MyGestureListener() {
            super();
        }

        /**
         * Fires only after the detector rules out a double tap. It toggles the controls bar unless
         * the buffering indicator is showing.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // showControls queries the player for tracks, so with no player the bar can only be
            // hidden.
            if (mPlayer == null) {
                hideControls();
                return true;
            }

            if (mIndicator.getVisibility() == View.VISIBLE) {
                // do nothing
            } else {
                if (mControlsBar.getVisibility() != View.VISIBLE) {
                    showControls();
                } else {
                    // Hides just the bar; the quality buttons keep their visibility until the next
                    // showControls or hideControls resets them.
                    mControlsBar.setVisibility(View.GONE);
                }
            }
            return true;
        }
    }

    /**
     * Hides the bar and both quality buttons together, so a later showControls starts from a known
     * state.
     */
    private void hideControls() {
        mControlsBar.setVisibility(View.GONE);
        mVideoQuality.setVisibility(View.GONE);
        mAudioQuality.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null mPlayer; callers check this first. The bar is shown, both buttons are reset
     * to hidden, and then only the ones with more than one track to choose from are revealed.
     */
    private void showControls() {
        mControlsBar.setVisibility(View.VISIBLE);
        mVideoQuality.setVisibility(View.GONE);
        mAudioQuality.setVisibility(View.GONE);

        List<SldpPlayer.StreamInfo> videoTracks = mPlayer.getStreams(
                mConnectionId,
                SldpPlayer.STREAM_TYPE.VIDEO
        );
        List<SldpPlayer.StreamInfo> audioTracks = mPlayer.getStreams(
                mConnectionId,
                SldpPlayer.STREAM_TYPE.AUDIO
        );

        // A single quality button is shown when only one stream type has alternatives. When both
        // have, the audio choice appears beside the video one.
        if (videoTracks.size() > 1 && audioTracks.size() <= 1) {
            mVideoQuality.setText(R.string.quality);
            mVideoQuality.setVisibility(View.VISIBLE);
            mAudioQuality.setVisibility(View.GONE);

            mVideoQuality.requestFocus();
        } else if (videoTracks.size() > 1) {
            mAudioQuality.setText(R.string.quality_audio);
            mVideoQuality.setText(R.string.quality);
            mVideoQuality.setVisibility(View.VISIBLE);
            mAudioQuality.setVisibility(View.VISIBLE);

            mVideoQuality.requestFocus();
        } else if (audioTracks.size() > 1) {
            mAudioQuality.setText(R.string.quality);
            mVideoQuality.setVisibility(View.GONE);
            mAudioQuality.setVisibility(View.VISIBLE);

            mAudioQuality.requestFocus();
        } else {
            // One or zero tracks of each type leaves nothing to choose, so the bar is hidden
            // again.
            mControlsBar.setVisibility(View.GONE);
        }

        if (mPlayer.getSize() != null) {
            showToast(String.format(getString(R.string.video_quality), mPlayer.getSize()));
        }
        // showToast cancels the previous toast, so when a title is known it replaces the
        // resolution toast shown just above.
        if (mTitle != null) {
            showToast(mTitle);
        }
    }

    /**
     * Maps remote and keyboard keys onto the touch controls. Confirm keys click the focused
     * button. Confirm, menu and up/down keys open the bar when it is closed. Back or Escape closes
     * an open bar instead of leaving the activity. Anything not handled goes to the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        int keyCode = event.getKeyCode();

        View focus = getCurrentFocus();
        // Handled first, so that pressing a confirm key on a focused quality button triggers its
        // click rather than the show-controls branch below.
        if (focus instanceof Button &&
                KeyEvent.ACTION_DOWN == event.getAction() &&
                (
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                                keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_BUTTON_SELECT
                )
        ) {
            focus.callOnClick();
            return true;
        }

        if (KeyEvent.ACTION_DOWN == event.getAction() &&
                (
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                                keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                                keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_BUTTON_A ||
                                keyCode == KeyEvent.KEYCODE_MENU ||
                                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                                keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                )
        ) {
            // Without a player there are no tracks to list, as with a tap.
            if (mPlayer != null && mControlsBar.getVisibility() != View.VISIBLE) {
                showControls();
            } else {
                // With the bar already open, these keys fall through to the default dispatch so
                // D-pad focus can move between the buttons.
                result = false;
            }
        } else if (
                KeyEvent.ACTION_DOWN == event.getAction() &&
                        (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) &&
                        mControlsBar.getVisibility() == View.VISIBLE
        ) {
            // Back is consumed only while the bar is visible; with the bar hidden it reaches super
            // and the activity handles it normally.
            hideControls();
        } else {
            result = false;
        }
        if (!result) {
            return super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);
        bindControls();

        // Full screen and keep-screen-on are window flags, so they last for the whole activity.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // Created on the thread running onCreate, the main thread, and handed to the player
        // through getHandler.
        mHandler = new Handler();

        // Only builds configs; the player itself waits for a surface from onStart.
        createConfig();
    }

    private void bindControls() {
        mIndicator = findViewById(R.id.indicator);

        mLayout = findViewById(R.id.player_afl);
        mVideoQuality = findViewById(R.id.quality_video);
        mAudioQuality = findViewById(R.id.quality_audio);
        mControlsBar = findViewById(R.id.player_controls);

        // Method references route clicks to videoClick and audioClick, which open the rendition
        // menus.
        findViewById(R.id.quality_video).setOnClickListener(this::videoClick);
        findViewById(R.id.quality_audio).setOnClickListener(this::audioClick);
    }

    /**
     * Feeds every touch on the playback view to the gesture detector and consumes it, so taps
     * reach MyGestureListener.
     */
    class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mDetector.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Called on each onStart. The detector is built before the view gets its touch listener,
     * because the listener dereferences mDetector. Adding the view to the layout leads to
     * surfaceCreated, which creates the player.
     */
    void createPlaybackSurface() {
        mDetector = new GestureDetectorCompat(this, new MyGestureListener());

        mPlaybackView = new SurfaceView(this);
        mPlaybackView.getHolder().addCallback(mPreviewHolderCallback);
        mLayout.addView(mPlaybackView);
        mPlaybackView.setOnTouchListener(new MyOnTouchListener());
    }

    /**
     * Fills the three config objects from the intent. The record path copies saved fields. The URI
     * path reads known query keys into the configs and rebuilds the URI with only the unknown
     * keys. Without intent data all configs stay null, and createPlayer then refuses to start.
     */
    void createConfig() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data == null) {
            return;
        }

        // On a TV device the media sync API is disabled, and bitrate and initial resolution
        // defaults are raised.
        boolean isTV = (
                ((UiModeManager) getSystemService(Context.UI_MODE_SERVICE))
                        .getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
        );


        mPlayerConfig = new PlayerConfig();
        mSldpConfig = new SldpConfig();
        mSrtConfig = new SrtConfig();

        mRecordId = getIntent().getLongExtra("id", -1);
        if (mRecordId > 0) {
            Stream stream = Stream.findById(Stream.class, mRecordId);
            if (stream != null) {
                mPlayerConfig.bufferingMs = stream.buffering;
                mUri = stream.uri;

                mPlayerConfig.disableMediaSyncApi = isTV;
                // The stored mode is an ordinal, so it must be in range for MODE.values().
                mPlayerConfig.mode = SldpPlayer.MODE.values()[stream.mode];
                mSldpConfig.uri = stream.uri;
                mSldpConfig.offsetMs = stream.offset;
                mSldpConfig.steady = stream.steady_enabled;
                mSldpConfig.preferredBitrate = stream.bitrate;
                // A saved bitrate is nudged up by 1000. For example 2000000 becomes 2001000. With
                // no saved bitrate a TV gets 1080000 + 320000 + 12000 = 1412000, and other devices
                // keep the config default.
                if (mSldpConfig.preferredBitrate > 0) {
                    mSldpConfig.preferredBitrate += 1000;
                } else {
                    if (isTV) {
                        mSldpConfig.preferredBitrate = 1080000 + 320000 + 12000;
                    }
                }
                // Renditions are limited to the display size. On TV the player also starts at that
                // size.
                Point point = SettingsUtils.getDisplaySize(this);
                mSldpConfig.resolutionLimit = new SldpPlayer.Size(
                        point.x,
                        point.y
                );

                if (isTV) {
                    mSldpConfig.initialResolution = mSldpConfig.resolutionLimit;
                }
                // Manual ABR mode, so renditions change through the quality menus and playStream.
                mSldpConfig.abrMode = SldpPlayer.ABR_MODE.MANUAL;
                // Host and port for SRT come from the stored URI itself, not from separate fields.
                setSrtHost(mUri);
                mSrtConfig.pbkeylen = stream.pbkeylen;
                mSrtConfig.passphrase = stream.passphrase;
                mSrtConfig.latency = stream.latency;
                mSrtConfig.maxbw = stream.maxbw;
                mSrtConfig.streamid = stream.streamid;
                mSrtConfig.connectMode = stream.srt_mode;
            }
        } else {
            mUri = data.toString();

            if (mUri.substring(0, Math.min(mUri.length(), 10)).contains("videoqc://")) {
                mUri = mUri.substring(10, mUri.length());
            }


            int qIndex = mUri.indexOf('?');
            if (qIndex < 0) {
                // no query part
                mSldpConfig.uri = mUri;
                setSrtHost(mSldpConfig.uri);
            } else {
                // Holds query parameters the player configs do not consume; these are put back on
                // the URI passed to the player.
                Map<String, String> keepParams = new HashMap<>();

                for (String param : data.getQueryParameterNames()) {
                    switch (param) {
                        // Consumed without effect, so it is dropped from the rebuilt URI.
                        case "username":
                            break;
                        case "password":
                            String password = data.getQueryParameter("password");
                            if (password != null) {
                                mSrtConfig.passphrase = password;
                                // A passphrase with no key length yet gets 16. An explicit keylen
                                // or pbkeylen later in the loop can still replace it.
                                if (mSrtConfig.pbkeylen == 0) {
                                    mSrtConfig.pbkeylen = 16;
                                }
                            }
                            break;
                        case "latency":
                            String latency = data.getQueryParameter("latency");
                            if (latency != null) {
                                // A non-numeric value is ignored, as are those of the other
                                // numeric parameters.
                                mSrtConfig.latency = parseInt(latency, mSrtConfig.latency);
                            }
                            break;
                        case "keylen":
                            String keylen = data.getQueryParameter("keylen");
                            if (keylen != null) {
                                mSrtConfig.pbkeylen = parseInt(keylen, mSrtConfig.pbkeylen);
                            }
                            // Runs even when the value is absent or unparseable, so the
                            // parameter's mere presence forces a nonzero key length; "keylen=0"
                            // also ends up 16.
                            if (mSrtConfig.pbkeylen == 0) {
                                mSrtConfig.pbkeylen = 16;
                            }
                            break;
                        case "pbkeylen":
                            String pbkeylen = data.getQueryParameter("pbkeylen");
                            if (pbkeylen != null) {
                                mSrtConfig.pbkeylen = parseInt(pbkeylen, mSrtConfig.pbkeylen);
                            }
                            if (mSrtConfig.pbkeylen == 0) {
                                mSrtConfig.pbkeylen = 16;
                            }
                            break;
                        case "passphrase":
                            String passphrase = data.getQueryParameter("passphrase");
                            if (passphrase != null) {
                                mSrtConfig.passphrase = passphrase;
                                if (mSrtConfig.pbkeylen == 0) {
                                    mSrtConfig.pbkeylen = 16;
                                }
                            }
                            break;
                        case "offset":
                            String offset = data.getQueryParameter("offset");
                            if (offset != null) {
                                mSldpConfig.offsetMs = parseInt(offset, mSldpConfig.offsetMs);
                            }
                            break;
                        case "bitrate":
                            String bitrate = data.getQueryParameter("bitrate");
                            if (bitrate != null) {
                                mSldpConfig.preferredBitrate = parseInt(bitrate, mSldpConfig.preferredBitrate);
                            }
                            break;
                        case "buffering":
                            String buffering = data.getQueryParameter("buffering");
                            if (buffering != null) {
                                mPlayerConfig.bufferingMs = parseInt(buffering, mPlayerConfig.bufferingMs);
                            }
                            break;
                        case "steady":
                            String steady = data.getQueryParameter("steady");
                            if (steady != null) {
                                // "true" in any case or "1" turns steady mode on; any other value
                                // turns it off.
                                mSldpConfig.steady = Boolean.parseBoolean(steady) ||
                                        steady.equals("1");
                            }
                            break;
                        case "mode":
                            String mode = data.getQueryParameter("mode");
                            if (mode != null) {
                                // Matches on a lowercase prefix, so "Listener" or "caller" work.
                                // Listen maps to 1, call to 0 and rendezvous to 2. Any other value
                                // leaves connectMode unchanged.
                                if (mode.toLowerCase().startsWith("listen")) {
                                    mSrtConfig.connectMode = 1;
                                } else if (mode.toLowerCase().startsWith("call")) {
                                    mSrtConfig.connectMode = 0;
                                } else if (mode.toLowerCase().startsWith("rendezvous")) {
                                    mSrtConfig.connectMode = 2;
                                }
                            }
                            break;
                        default:
                            // keep unknown params as is
                            String value = data.getQueryParameter(param);
                            if (value != null) {
                                keepParams.put(param, value);
                            }
                            break;
                    }
                }

                try {
                    URI uri = new URI(mUri);


                    String queryString = null;
                    // A null query string makes the URI constructor omit the "?" entirely, which
                    // matters when every parameter was consumed.
                    if (!keepParams.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        // HashMap order is unspecified, so the kept parameters may come back in a
                        // different order than given.
                        for (String param : keepParams.keySet()) {
                            if (sb.length() > 0) {
                                sb.append('&');
                            }
                            sb.append(param).append('=').append(keepParams.get(param));
                        }
                        queryString = sb.toString();
                    }

                    // The multi-argument URI constructor quotes characters that are illegal in
                    // each component, so decoded values are re-encoded here.
                    URI playUri = new URI(
                            uri.getScheme(),
                            uri.getAuthority(),
                            uri.getPath(),
                            queryString,
                            uri.getFragment()
                    );

                    mUri = playUri.toString();
                    mSldpConfig.uri = playUri.toString();
                    // Host and port do not depend on the query, so the pre-rebuild URI gives the
                    // same SRT address.
                    setSrtHost(uri.toString());
                } catch (URISyntaxException e) {
                    // If the URI cannot be parsed, the stripped-prefix string is played as is,
                    // with all query parameters still attached.
                    mSldpConfig.uri = mUri;
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            Log.d(TAG, "Play: " + mUri);
        }
    }

    /** The number in a query value, or the fallback when it holds none. */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Writes host and port into mSrtConfig. An IPv6 literal is written in full expanded form; a
     * name or IPv4 address is copied as is. The port is -1 when the URI has none. A syntax error
     * leaves both fields unchanged.
     */
    void setSrtHost(String uri) {
        try {
            URI srtUri = new URI(uri);
            IPAddress addr = new HostName(srtUri.getHost()).asAddress();
            if (addr != null && addr.isIPv6()) {
                mSrtConfig.host = addr.toFullString();
            } else {
                mSrtConfig.host = srtUri.getHost();
            }
            mSrtConfig.port = srtUri.getPort();
        } catch (URISyntaxException ignored) {
        }
    }

    /**
     * Starts playback only when there is no player yet and configs, a URI scheme and a surface are
     * all present. Each missing piece logs and returns. Callers must call releasePlayer first to
     * force a new connection.
     */
    void createPlayer() {
        if (mPlayer != null) {
            Log.e(TAG, "Already have player instance");
            return;
        }

        if (mUri == null || (mPlayerConfig == null || mSldpConfig == null || mSrtConfig == null)) {
            Log.e(TAG, "No stream config");
            return;
        }

        Uri uri = Uri.parse(mUri);
        String scheme = uri.getScheme();
        if (scheme == null) {
            Log.e(TAG, "No scheme found");
            return;
        }

        if (mPlaybackSurface == null) {
            Log.e(TAG, "No playback surface");
            return;
        }

        // Shows the busy indicator, which also hides the controls, until PLAYING arrives.
        setIndicator(true);

        mPlayer = new SldpPlayer();
        // Listener and surface are set before createStream so the first callbacks and frames have
        // somewhere to go.
        mPlayer.setListener(this);
        mPlayer.setSurface(mPlaybackSurface);

        if (isConnected()) {
            // The scheme picks the config. SRT schemes use mSrtConfig, SLDP schemes use
            // mSldpConfig, and any other scheme passes the raw URI string.
            if (SettingsUtils.UriResult.isSrt(scheme)) {
                mConnectionId = mPlayer.createStream(mPlayerConfig, mSrtConfig);
            } else if (SettingsUtils.UriResult.isSldp(scheme)) {
                mConnectionId = mPlayer.createStream(mPlayerConfig, mSldpConfig);
            } else {
                mConnectionId = mPlayer.createStream(mPlayerConfig, mUri);
            }
        } else {
            // Offline, the player object exists but no stream is opened; a later surface or
            // connection event is needed to try again.
            showToast(R.string.not_connected);
        }
    }

    // SurfaceView workflow
    SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v(TAG, "surfaceCreated");
            // The surface must be stored before createPlayer, which returns early while
            // mPlaybackSurface is null.
            mPlaybackSurface = mPlaybackView.getHolder().getSurface();
            createPlayer();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.v(TAG, "surfaceChanged " + width + "x" + height);
            mWidth = width;
            mHeight = height;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.v(TAG, "surfaceDestroyed");
            // Cleared before release so that a reconnect attempted during teardown finds no
            // surface and stops.
            mPlaybackSurface = null;
            releasePlayer();
        }
    };

    // TextureView workflow
    TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.v(TAG, "onSurfaceTextureAvailable");
            // Ignores a second available texture, so the player stays bound to the first.
            if (mTexture != null) {
                Log.e(TAG, "SurfaceTexture already exists");
                return;
            }
            mTexture = surfaceTexture;
            mWidth = width;
            mHeight = height;
            mPlaybackSurface = new Surface(mTexture);
            createPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.v(TAG, "onSurfaceTextureSizeChanged");
            mWidth = width;
            mHeight = height;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.v(TAG, "onSurfaceTextureDestroyed");
            // The player is released before the surface is dropped, so it never renders into a
            // dead texture. Returning true tells the TextureView it may release the
            // SurfaceTexture.
            releasePlayer();
            mTexture = null;
            mPlaybackSurface = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        // The surface and player are rebuilt on each start and torn down in onStop, so playback
        // never runs while the activity is stopped.
        createPlaybackSurface();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();

        // Released before the views are removed, while the surface still exists.
        releasePlayer();
        if (mPlaybackView != null) {
            mLayout.removeView(mPlaybackView);
            mPlaybackView = null;
        }
        if (mTextureView != null) {
            mLayout.removeView(mTextureView);
            mTextureView = null;
        }
    }

    /**
     * Safe to call repeatedly. It closes the connection, marks it with -1 so stale callbacks are
     * ignored, then frees the player and nulls it so createPlayer can build a new one.
     */
    void releasePlayer() {
        Log.d(TAG, "releasePlayer enter");

        if (mPlayer != null) {
            if (mConnectionId != -1) {
                Log.d(TAG, "releaseConnection " + mConnectionId);
                mPlayer.releaseConnection(mConnectionId);
                mConnectionId = -1;
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onConnectionStateChanged(
            int connectionId,
            SldpPlayer.CONNECTION_STATE connectionState,
            SldpPlayer.STATUS connectionStatus,
            JSONObject info
    ) {
        // Events for a previous connection are ignored once a reconnect has changed the id.
        if (mConnectionId != connectionId) return;

        if (connectionState == SldpPlayer.CONNECTION_STATE.STEADY_SUPPORT_CHECK) {
            boolean support = connectionStatus != SldpPlayer.STATUS.STEADY_UNSUPPORTED;

            // The toast appears only if steady mode was asked for; the support result is saved to
            // the record either way.
            if ( (!support) && mSldpConfig.steady ) {
                showToast(R.string.steady_unsupported);
            }

            // Only a launch from a saved record has a row to update.
            if (mRecordId > 0) {
                Stream stream = Stream.findById(Stream.class, mRecordId);
                stream.steady_unsupported = !support;
                stream.save();
            }
        }

        if (connectionState == SldpPlayer.CONNECTION_STATE.DISCONNECTED) {
            boolean recreate = false;
            // Handshake and authentication failures end playback without a retry, since the same
            // settings would fail again. Connection failures and every other status reconnect.
            switch (connectionStatus) {
                case HANDSHAKE_FAIL:
                    if (info.length() == 0) {
                        showToast(R.string.connection_status_handshake_fail);
                    } else {
                        showToast(
                                String.format(
                                        getString(R.string.connection_status_fail),
                                        info.toString()
                                )
                        );
                    }
                    break;
                case AUTH_FAIL:
                    if (info.length() == 0) {
                        showToast(R.string.connection_status_auth_fail);
                    } else {
                        showToast(
                                String.format(
                                        getString(R.string.connection_status_auth_fail_info),
                                        info.toString()
                                )
                        );
                    }
                    break;
                case CONN_FAIL:
                    showToast(R.string.connection_status_conn_fail);
                    recreate = true;
                    break;
                default:
                    if (info.length() == 0) {
                        showToast(R.string.connection_status_unknown_fail);
                        recreate = true;
                    } else {
                        showToast(
                                String.format(
                                        getString(R.string.connection_status_fail),
                                        info.toString()
                                )
                        );
                        recreate = true;
                    }
                    break;
            }
            // Must run before createPlayer, which refuses to start while mPlayer is set.
            releasePlayer();
            if (recreate) {
                createPlayer();
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(
            SldpPlayer.PLAYBACK_STATE playbackState,
            SldpPlayer.STATUS playbackStatus,
            String info
    ) {
        // Drops events that arrive after releasePlayer.
        if (mConnectionId == -1) return;

        switch (playbackState) {
            case BUFFERING:
                // A steady-mode buffering problem shows a toast and leaves the indicator as it is.
                if (playbackStatus == SldpPlayer.STATUS.STEADY_UNSUPPORTED) {
                    showToast(R.string.steady_buffering_issue);
                } else {
                    setIndicator(true);
                }
                break;
            case PLAYING:
                setIndicator(false);
                break;
            // Fires when the video format changes, so the layout takes the new aspect ratio.
            case UPDATING_VIDEO:
                updatePlayerRatio();
                break;
            case FAILED:
                // Every failure releases the player. Only NO_DATA then reconnects; a codec error
                // with a non-empty message is logged and shown; other statuses end silently.
                releasePlayer();
                if (playbackStatus == SldpPlayer.STATUS.CODEC_ERROR) {
                    if (info != null && !info.isEmpty()) {
                        Log.e(TAG, info);
                        showToast(
                                String.format(
                                        getString(R.string.playback_status_codec_error),
                                        info
                                )
                        );
                    }
                } else if (playbackStatus == SldpPlayer.STATUS.NO_DATA) {
                    showToast(R.string.playback_status_no_data);
                    createPlayer();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Decodes the metadata as UTF-8 and shows it. For a StreamTitle entry only the text between
     * the first and last single quote is kept, so "StreamTitle='Song';" gives "Song".
     */
    @Override
    public void onIcyMeta(int connectionId, byte[] data) {
        try {
            String s = new String(data, "UTF-8").trim();
            Log.v(TAG, s);

            if (s.startsWith("StreamTitle=")) {
                try {
                    // With fewer than two quotes the end index is not past the start. With no
                    // quote the range is 0 to -1. Either way substring throws, and the raw text is
                    // shown instead.
                    mTitle = s.substring(s.indexOf('\'') + 1, s.lastIndexOf('\''));
                    showToast(mTitle);
                } catch (IndexOutOfBoundsException e) {
                    showToast(s);
                }
            } else {
                showToast(s);
            }

        } catch (UnsupportedEncodingException ignored) {
        }
    }

    @Override
    public void onRtmpMeta(int connectionId, JSONObject data) {
        showToast(data.toString());
        Log.v(TAG, data.toString());
    }

    /**
     * Any indicator change also closes the controls bar, so a stale menu is not left open over
     * buffering.
     */
    void setIndicator(boolean visible) {
        mIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        mControlsBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing until the player reports a size. After that it sets the layout ratio and
     * announces the resolution.
     */
    void updatePlayerRatio() {
        SldpPlayer.Size size = mPlayer.getSize();
        if (size == null) return;

        mLayout.setAspectRatio(size.getRatio());
        showToast(String.format(getString(R.string.video_quality), size));
        Log.d(TAG, "video: " + size.toString());
    }

    /**
     * Builds a menu of video renditions, highest first, each item id being the stream id and its
     * title the height, such as "720p". Only renditions with the current video codec's MIME type
     * are enabled. A choice is only acted on when there is more than one rendition.
     */
    void videoClick(View view) {
        if (mConnectionId == -1) return;

        String selectedMime = mPlayer.getVideoCodecMime();

        List<SldpPlayer.StreamInfo> tracks = mPlayer.getStreams(
                mConnectionId,
                SldpPlayer.STREAM_TYPE.VIDEO
        );
        if (tracks.size() == 0) return;

        // sort video streams by resolution, high to low
        Collections.sort(tracks, new ResolutionComparator());

        PopupMenu popup = new PopupMenu(this, mVideoQuality);

        for (SldpPlayer.StreamInfo info : tracks) {
            MenuItem item = popup.getMenu().add(
                    Menu.NONE,
                    info.id,
                    Menu.NONE,
                    info.size.height + "p"
            );
            item.setEnabled(info.mimeType != null && info.mimeType.equals(selectedMime));
        }

        // Inflating adds the resource's items after the generated ones.
        popup.inflate(R.menu.popup_menu);
        if (tracks.size() > 1) {
            popup.setOnMenuItemClickListener(item -> {
                Log.d(TAG, Integer.toString(item.getItemId()));
                // The chosen item id is the stream id, so it selects that rendition on the current
                // connection.
                mPlayer.playStream(mConnectionId, item.getItemId());
                mControlsBar.setVisibility(View.GONE);
                return true;
            });
        }

        popup.show();
    }

    /**
     * Same flow as videoClick, but lists audio renditions by bandwidth in kbps, for example 128000
     * shown as "128 kbps".
     */
    void audioClick(View view) {
        if (mConnectionId == -1) return;

        String selectedMime = mPlayer.getAudioCodecMime();

        List<SldpPlayer.StreamInfo> tracks = mPlayer.getStreams(
                mConnectionId,
                SldpPlayer.STREAM_TYPE.AUDIO
        );
        if (tracks.size() == 0) return;

        // sort audio streams by bitrate, high to low
        Collections.sort(tracks, new BitrateComparator());

        PopupMenu popup = new PopupMenu(this, mAudioQuality);
        for (SldpPlayer.StreamInfo info : tracks) {
            MenuItem item = popup.getMenu().add(
                    Menu.NONE,
                    info.id,
                    Menu.NONE,
                    (info.bandwidth / 1000) + " kbps"
            );
            item.setEnabled(info.mimeType.equals(selectedMime));
        }

        popup.inflate(R.menu.popup_menu);
        if (tracks.size() > 1) {
            popup.setOnMenuItemClickListener(item -> {
                Log.d(TAG, Integer.toString(item.getItemId()));
                mPlayer.playStream(mConnectionId, item.getItemId());

                mControlsBar.setVisibility(View.GONE);
                return true;
            });
        }

        popup.show();
    }

    /**
     * Arguments are swapped so the sort runs from high to low. Integer.compare avoids the overflow
     * a subtraction could hit.
     */
    static class BitrateComparator implements Comparator<SldpPlayer.StreamInfo> {
        @Override
        public int compare(SldpPlayer.StreamInfo info1, SldpPlayer.StreamInfo info2) {
            return Integer.compare(info2.bandwidth, info1.bandwidth);
        }
    }

    /**
     * Sorts by height only, high to low; renditions of equal height keep their relative order,
     * since Collections.sort is stable.
     */
    static class ResolutionComparator implements Comparator<SldpPlayer.StreamInfo> {
        @Override
        public int compare(SldpPlayer.StreamInfo info1, SldpPlayer.StreamInfo info2) {
            return Integer.compare(info2.size.height, info1.size.height);
        }
    }

    /**
     * True only when an active network exists and reports connected; no active network gives null
     * and so false.
     */
    boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE
        );
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Cancels the previous toast so a new message replaces it at once instead of queueing behind
     * it.
     */
    void showToast(int msg) {
        if (mToast != null) mToast.cancel();
        mToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * String overload with the same replacement behaviour, used for formatted and metadata text.
     */
    void showToast(String msg) {
        if (mToast != null) mToast.cancel();
        mToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        mToast.show();
    }
}
