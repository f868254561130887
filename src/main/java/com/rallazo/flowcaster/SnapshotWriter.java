package com.rallazo.flowcaster;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes RGBA pixels read from a GL surface as a PNG to a stream, then clears the MediaStore
 * entry's IS_PENDING flag so the image shows up.
 */
class SnapshotWriter implements Runnable {
    private static final String TAG = "SnapshotWriter";
    private final ByteBuffer mPixels;
    private final Bitmap mBitmap;
    private final OutputStream mOut;
    private final int mWidth;
    private final int mHeight;
    private final boolean mTopDown;
    private final String mUri;
    private final Context mContext;

    /**
     * @param bitmap a bitmap of the same size to draw into, or null for a new one
     * @param topDown whether the rows are top-down already; glReadPixels gives them bottom-up
     */
    SnapshotWriter(ByteBuffer pixels, Bitmap bitmap, OutputStream out, int width, int height,
                   boolean topDown, String uri, Context context) {
        mPixels = pixels;
        mBitmap = bitmap;
        mOut = out;
        mWidth = width;
        mHeight = height;
        mTopDown = topDown;
        mUri = uri;
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        if (mOut == null) {
            return;
        }
        ByteBuffer rows = mPixels;
        if (!mTopDown) {
            int stride = mWidth * 4;
            byte[] row = new byte[stride];
            rows = ByteBuffer.allocate(stride * mHeight);
            for (int y = mHeight - 1; y >= 0; y--) {
                mPixels.position(y * stride);
                mPixels.get(row);
                rows.put(row);
            }
        }
        rows.rewind();
        Bitmap bitmap = mBitmap != null ? mBitmap : Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(rows);
        try (OutputStream out = mOut) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write snapshot " + mUri);
        }
        Uri uri = Uri.parse(mUri);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            mContext.getContentResolver().update(uri, values, null, null);
        }
    }
}
