/*
 * Plays a stream through an OpenGL ES path instead of letting the decoder draw straight to the
 * screen. openEgl creates an external texture wrapped in a SurfaceTexture, and that texture's
 * Surface becomes mPlaybackSurface. Each decoded frame fires onFrameAvailable, which blits it onto
 * the on-screen SurfaceView through a WindowSurface. Surface callbacks drive the lifecycle: on
 * creation EGL is opened before the player is created, and on destruction the player is released
 * before EGL. A double tap sets mTakeSnapshot, and the next drawn frame is read back from the back
 * buffer and handed to a SnapshotWriter thread as a PNG.
 */
package com.rallazo.flowcaster;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.grafika.gles.EglCore;
import com.grafika.gles.FullFrameRect;
import com.grafika.gles.Texture2dProgram;
import com.grafika.gles.WindowSurface;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class PlayerActivityFX extends PlayerActivity implements SurfaceTexture.OnFrameAvailableListener {
    final String TAG = "PlayerActivityFX";
    private SurfaceTexture mPlaybackTexture;
    private EglCore mEglCore;
    private FullFrameRect mFullFrameBlit;
    private int mTextureId;
    /**
     * Reused for every frame's texture transform, so drawFrame allocates no array per frame.
     */
    private final float[] mTmpMatrix = new float[16];
    private WindowSurface mDisplaySurface;
    private Surface mSurface;
    /**
     * Set by the double-tap listener and cleared by drawFrame after one capture, so several taps
     * between two frames give a single snapshot.
     */
    private boolean mTakeSnapshot;

    @Override
    void createPlaybackSurface() {
        // The snapshot gesture listener replaces the base one; touches on the playback view reach
        // it through MyOnTouchListener.
        mDetector = new GestureDetectorCompat(this, new SnapshotGestureListener());
        mPlaybackView = new SurfaceView(this);
        mPlaybackView.getHolder().addCallback(mPreviewHolderCallback);
        mLayout.addView(mPlaybackView);
        mPlaybackView.setOnTouchListener(new MyOnTouchListener());
    }

    SurfaceHolder.Callback mPreviewHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.v(TAG, "surfaceCreated");
            mSurface = mPlaybackView.getHolder().getSurface();
            // openEgl runs before createPlayer so that mPlaybackSurface already exists when the
            // player is built.
            openEgl();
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
            // The player is released before releaseEgl tears down the playback Surface and the
            // texture behind it.
            releasePlayer();
            releaseEgl();
            mSurface = null;
        }
    };

    TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureAvailable");
            // A second available texture is ignored, so the EGL objects built for the first one
            // are not replaced.
            if (mTexture != null) {
                Log.e(TAG, "SurfaceTexture already exists");
                return;
            }
            mTexture = surface;
            mWidth = width;
            mHeight = height;
            mSurface = new Surface(mTexture);
            openEgl();
            createPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.v(TAG, "onSurfaceTextureSizeChanged");
            mWidth = width;
            mHeight = height;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.v(TAG, "onSurfaceTextureDestroyed");
            releasePlayer();
            releaseEgl();
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            mTexture = null;
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    void openEgl() {
        Log.d(TAG, "openEgl enter");
        mEglCore = new EglCore(null, 1);
        mDisplaySurface = new WindowSurface(mEglCore, mSurface, false);
        // The context must be current before the program and texture below are created, because GL
        // calls act on the current context.
        mDisplaySurface.makeCurrent();
        // An external-texture program is needed because a SurfaceTexture fills a
        // GL_TEXTURE_EXTERNAL_OES texture, not a plain 2D one.
        mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mTextureId = mFullFrameBlit.createTextureObject();
        mPlaybackTexture = new SurfaceTexture(mTextureId);
        // With no handler given, frame callbacks go to the looper of the thread running openEgl,
        // which is the thread whose EGL context was just made current.
        mPlaybackTexture.setOnFrameAvailableListener(this);
        mPlaybackSurface = new Surface(mPlaybackTexture);
    }

    /**
     * Frees the consumer side first and EglCore last, because the surfaces, program and texture
     * belong to its context. Each step is null-checked and then nulled, so a repeat call does
     * nothing.
     */
    void releaseEgl() {
        Log.d(TAG, "releaseEgl enter");
        if (mPlaybackSurface != null) {
            mPlaybackSurface.release();
            mPlaybackSurface = null;
        }
        if (mPlaybackTexture != null) {
            mPlaybackTexture.release();
            mPlaybackTexture = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture) {
        // Errors from a single frame are logged and dropped, so one failed draw does not escape
        // into the SurfaceTexture callback.
        try{
            drawFrame();
        }catch (Exception e){
            Log.e(TAG,Log.getStackTraceString(e));
        }
    }

    private void drawFrame() {
        // Frames can still arrive after releaseEgl; a null mEglCore marks that state, and the
        // frame is dropped.
        if (mEglCore == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }
        mDisplaySurface.makeCurrent();
        // updateTexImage latches the newest decoded frame into mTextureId, and the transform read
        // next maps texture coordinates for that frame.
        mPlaybackTexture.updateTexImage();
        mPlaybackTexture.getTransformMatrix(mTmpMatrix);
        mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
        GLES20.glViewport(0, 0, mWidth, mHeight);
        if (mTakeSnapshot) {
            // Pixels are read after the new frame is drawn and before the swap, while the back
            // buffer still holds it.
            ByteBuffer buf = mDisplaySurface.readPixels();
            // The size comes from the window surface, which matches the buffer readPixels just
            // copied.
            int width = mDisplaySurface.getWidth();
            int height = mDisplaySurface.getHeight();
            StringBuilder fileUrl = new StringBuilder();
            // pngStream is null when the file cannot be created; the writer then writes nothing,
            // and no toast tells of a snapshot.
            OutputStream pngStream = SettingsUtils.newImageFile(PlayerActivityFX.this, Bitmap.CompressFormat.PNG, fileUrl);
            SnapshotWriter snapshotWriter = new SnapshotWriter(buf, null, pngStream, width, height, false, fileUrl.toString(), PlayerActivityFX.this);
            new Thread(snapshotWriter).start();
            if (pngStream != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PlayerActivityFX.this, String.format(getString(R.string.snapshot_saved), fileUrl.toString()), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Cleared even when the file could not be opened, so a failed snapshot is not retried
            // on later frames.
            mTakeSnapshot = false;
        }
        // Presents the frame drawn above on the SurfaceView.
        mDisplaySurface.swapBuffers();
    }

    @Override
    void createConfig() {
        super.createConfig();
        // Set after the base config is built, so this activity's value overrides whatever
        // super.createConfig chose.
        mPlayerConfig.disableMediaSyncApi = true;
    }

    class SnapshotGestureListener extends MyGestureListener {
        private static final String DEBUG_TAG = "Gestures2";

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            mTakeSnapshot = true;
            return true;
        }
    }
}
