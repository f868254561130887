package com.grafika.gles;

// Shell until the snapshot issue lands.
public class FullFrameRect {
    public FullFrameRect(Texture2dProgram program) {
    }

    public int createTextureObject() {
        return 0;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }

    public void release(boolean doEglCleanup) {
    }
}
