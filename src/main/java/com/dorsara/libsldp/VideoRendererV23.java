package com.dorsara.libsldp;

import android.media.MediaCodec;

/** Decodes into MediaSync's input surface, which shows each frame at its time. */
class VideoRendererV23 extends VideoRenderer {
    @Override
    void onOutput(int index, MediaCodec.BufferInfo info) {
        mCodec.releaseOutputBuffer(index, info.presentationTimeUs * 1000);
    }
}
