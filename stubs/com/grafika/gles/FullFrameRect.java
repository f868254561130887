package com.grafika.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Stand-in (see EglCore): a quad over the whole viewport that a program draws a texture on. */
public class FullFrameRect {
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private Texture2dProgram mProgram;
    private final FloatBuffer mVertices = buffer(VERTICES);
    private final FloatBuffer mTexCoords = buffer(TEX_COORDS);

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    private static FloatBuffer buffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(mVertices, mTexCoords, texMatrix, textureId);
    }

    /** Drops the program; deletes it too while its context is still current. */
    public void release(boolean doEglCleanup) {
        if (mProgram != null && doEglCleanup) {
            mProgram.release();
        }
        mProgram = null;
    }
}
