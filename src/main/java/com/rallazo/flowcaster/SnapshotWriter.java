package com.rallazo.flowcaster;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.OutputStream;
import java.nio.ByteBuffer;

// Shell until the snapshot issue lands.
class SnapshotWriter implements Runnable {
    SnapshotWriter(ByteBuffer pixels, Bitmap.CompressFormat format, OutputStream out, int width,
                   int height, boolean topDown, String uri, Context context) {
    }

    @Override
    public void run() {
    }
}
