package com.dorsara.libsldp;

import android.media.MediaCodec;

/** Decodes into MediaSync's input surface, which shows each frame at its time. */
class VideoRendererV23 extends VideoRenderer {
    private long mFirstPtsUs = -1;
    private volatile long mLastPtsUs = -1;

    @Override
    void onOutput(int index, MediaCodec.BufferInfo info) {
        if (mFirstPtsUs == -1) {
            mFirstPtsUs = info.presentationTimeUs;
        }
        mLastPtsUs = info.presentationTimeUs;
        mCodec.releaseOutputBuffer(index, info.presentationTimeUs * 1000);
    }

    /** Media time handed to MediaSync so far, from the first frame. */
    long getConsumedMs() {
        return mLastPtsUs < 0 ? 0 : (mLastPtsUs - mFirstPtsUs) / 1000;
    }
}
