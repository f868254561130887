package com.grafika.gles;

import android.view.Surface;

import java.nio.ByteBuffer;

// Shell until the snapshot issue lands.
public class WindowSurface {
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    }

    public void makeCurrent() {
    }

    public ByteBuffer readPixels() {
        return null;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public void swapBuffers() {
    }

    public void release() {
    }
}
