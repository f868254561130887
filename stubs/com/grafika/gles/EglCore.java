package com.grafika.gles;

import android.opengl.EGLContext;

// Shell until the snapshot issue lands.
public class EglCore {
    public EglCore(EGLContext sharedContext, int flags) {
    }

    public void release() {
    }
}
