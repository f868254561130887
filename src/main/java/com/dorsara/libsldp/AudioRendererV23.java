package com.dorsara.libsldp;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaSync;

import java.nio.ByteBuffer;

/** Decodes audio to PCM and queues it into MediaSync, which plays it with its AudioTrack. */
class AudioRendererV23 extends AudioRenderer {
    private MediaSync mSync;
    private int mBufferId;

    void setMediaSync(MediaSync sync) {
        mSync = sync;
    }

    @Override
    AudioTrack createAudioTrack() {
        AudioTrack track = super.createAudioTrack();
        mSync.setAudioTrack(track);
        return track;
    }

    @Override
    void output(ByteBuffer pcm, MediaCodec.BufferInfo info) {
        ByteBuffer copy = ByteBuffer.allocateDirect(pcm.remaining());
        copy.put(pcm);
        copy.flip();
        mSync.queueAudio(copy, mBufferId++, info.presentationTimeUs);
    }
}
