/*
 * Feeds frames from a video StreamBuffer into a MediaCodec decoder drawing to a surface, and adds
 * each decoded buffer to the player's queue as a RenderItem with its time in ms. A switch
 * requested through switchTo takes effect in queueInput at the new stream's first key frame: its
 * codec config is queued, the old stream is cancelled and reading continues from the new one. A
 * decoded frame reaches the surface only when releaseBuffer is called with render set to true.
 */
package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.Queue;

/** Decodes a video StreamBuffer with MediaCodec; the decoded frames wait as RenderItems until
 * the player releases them to the surface on time. */
class VideoRenderer extends Renderer {
    private static final String TAG = "VideoRenderer";

    private volatile StreamBuffer mNextStreamBuffer;
    Surface mSurface;
    private int mMaxWidth;
    private int mMaxHeight;
    private Queue<RenderItem> mVideoOut;

    /**
     * True if any decoder lists the type (case-insensitively) with adaptive playback, so it can
     * change resolution without reconfiguring.
     */
    static boolean supportsAdaptive(String mimeType) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType) && info.getCapabilitiesForType(type)
                        .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)) {
                    return true;
                }
            }
        }
        return false;
    }

    void setMaxVideoSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    void setSurface(Surface surface) {
        mSurface = surface;
    }

    void setVideoOut(Queue<RenderItem> videoOut) {
        mVideoOut = videoOut;
    }

    boolean isAdaptive() {
        return supportsAdaptive(mCodecData.getMimeType());
    }

    /** Continues with another stream of the same codec from its next key frame. */
    void switchTo(StreamBuffer streamBuffer) {
        // Volatile so a request from another thread is seen by queueInput.
        mNextStreamBuffer = streamBuffer;
    }

    void prepare() throws IOException {
        mCodec = MediaCodec.createDecoderByType(mCodecData.getMimeType());
        MediaFormat format = mCodecData.createFormat();
        // The decoder is told the larger of the limit and the current size: a limit of 1920x1080
        // with a 1280x720 stream gives 1920x1080, so a later larger stream fits. Without a limit,
        // the format's own size stands.
        if (mMaxWidth > 0 && mMaxHeight > 0) {
            format.setInteger(MediaFormat.KEY_MAX_WIDTH, Math.max(mMaxWidth, mCodecData.getWidth()));
            format.setInteger(MediaFormat.KEY_MAX_HEIGHT, Math.max(mMaxHeight, mCodecData.getHeight()));
        }
        mCodec.configure(format, mSurface, null, 0);
        onStateChanged(RENDER_STATE.INITIALIZED);
    }

    @Override
    void onStateChanged(RENDER_STATE state) {
        mListener.onVideoRenderStateChanged(state);
    }

    @Override
    boolean queueInput() {
        StreamBuffer next = mNextStreamBuffer;
        // Switching only at a key frame means the decoder never gets frames that depend on the old
        // stream.
        if (next != null && next.peek() != null && next.peek().keyFrame) {
            // the new stream's config goes first; the switch waits until all of it is queued
            for (byte[] csd : next.getCodecData().getCsd()) {
                if (!queue(csd, next.peek().ptsUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                    // No free input buffer: the switch is retried later from its first config
                    // buffer, so config already queued is sent again.
                    return false;
                }
            }
            mNextStreamBuffer = null;
            StreamBuffer old = mStreamBuffer;
            mStreamBuffer = next;
            // Switching to the current buffer only re-sends its config.
            if (old != next) {
                old.cancel();
            }
            mCodecData = next.getCodecData();
        }
        StreamBuffer.Frame frame = mStreamBuffer.peek();
        if (frame == null || !queue(frame.data, frame.ptsUs, frame.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0)) {
            return false;
        }
        // The frame is taken only after the decoder accepted it, so a refused frame is offered
        // again; read also raises the low-buffer events.
        mStreamBuffer.read();
        return true;
    }

    @Override
    void onOutput(int index, MediaCodec.BufferInfo info) {
        mVideoOut.add(new RenderItem(index, info.presentationTimeUs / 1000));
    }

    void releaseBuffer(RenderItem item, boolean render) {
        try {
            mCodec.releaseOutputBuffer(item.index, render);
        } catch (IllegalStateException e) {
            Log.w(TAG, "releaseBuffer after stop");
        }
    }

    @Override
    void release() {
        super.release();
        if (mVideoOut != null) {
            // Queued items refer to output buffers of the released codec.
            mVideoOut.clear();
        }
    }
}
