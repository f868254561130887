package com.dorsara.libsldp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;

/** Decodes a video StreamBuffer with MediaCodec; the decoded frames wait as RenderItems until
 * the player releases them to the surface on time. */
class VideoRenderer implements Runnable {
    private static final String TAG = "VideoRenderer";
    private static final long TIMEOUT_US = 10_000;

    MediaCodec mCodec;
    Player mListener;
    StreamBuffer mStreamBuffer;
    private volatile StreamBuffer mNextStreamBuffer;
    CodecData mCodecData;
    Surface mSurface;
    private int mMaxWidth;
    private int mMaxHeight;
    private Queue<RenderItem> mVideoOut;
    private Thread mThread;
    private volatile boolean mRunning;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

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

    void setListener(Player listener) {
        mListener = listener;
    }

    void setStreamBuffer(StreamBuffer streamBuffer) {
        mStreamBuffer = streamBuffer;
    }

    void setMaxVideoSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    void setCodecData(CodecData codecData) {
        mCodecData = codecData;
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
        mNextStreamBuffer = streamBuffer;
    }

    void prepare() throws IOException {
        mCodec = MediaCodec.createDecoderByType(mCodecData.getMimeType());
        MediaFormat format = mCodecData.createFormat();
        if (mMaxWidth > 0 && mMaxHeight > 0) {
            format.setInteger(MediaFormat.KEY_MAX_WIDTH, Math.max(mMaxWidth, mCodecData.getWidth()));
            format.setInteger(MediaFormat.KEY_MAX_HEIGHT, Math.max(mMaxHeight, mCodecData.getHeight()));
        }
        mCodec.configure(format, mSurface, null, 0);
        mListener.onVideoRenderStateChanged(RENDER_STATE.INITIALIZED);
    }

    void start() {
        mCodec.start();
        mRunning = true;
        mThread = new Thread(this, TAG);
        mThread.start();
        mListener.onVideoRenderStateChanged(RENDER_STATE.STARTED);
    }

    @Override
    public void run() {
        try {
            while (mRunning) {
                boolean idle = !queueInput();
                int index = mCodec.dequeueOutputBuffer(mInfo, idle ? TIMEOUT_US : 0);
                if (index >= 0 && (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mCodec.releaseOutputBuffer(index, false);
                } else if (index >= 0) {
                    onOutput(index, mInfo);
                } else if (idle && index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Thread.sleep(5);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            if (mRunning) {
                Log.e(TAG, Log.getStackTraceString(e));
                mListener.onVideoRenderStateChanged(RENDER_STATE.FAILED);
            }
        }
    }

    /** Feeds the next frame to the decoder; false when none could be fed. */
    private boolean queueInput() {
        StreamBuffer next = mNextStreamBuffer;
        if (next != null && next.peek() != null && next.peek().keyFrame) {
            mNextStreamBuffer = null;
            StreamBuffer old = mStreamBuffer;
            mStreamBuffer = next;
            if (old != next) {
                old.cancel();
            }
            mCodecData = next.getCodecData();
            for (byte[] csd : mCodecData.getCsd()) {
                if (!queue(csd, next.peek().ptsUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                    return false;
                }
            }
        }
        StreamBuffer.Frame frame = mStreamBuffer.peek();
        if (frame == null || !queue(frame.data, frame.ptsUs, frame.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0)) {
            return false;
        }
        mStreamBuffer.read();
        return true;
    }

    private boolean queue(byte[] data, long ptsUs, int flags) {
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = mCodec.getInputBuffer(index);
        input.clear();
        input.put(data);
        mCodec.queueInputBuffer(index, 0, data.length, ptsUs, flags);
        return true;
    }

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

    void release() {
        mRunning = false;
        if (mThread != null) {
            try {
                mThread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException ignored) {
                // not started
            }
            mCodec.release();
            mCodec = null;
        }
        if (mVideoOut != null) {
            mVideoOut.clear();
        }
    }
}
