package com.dorsara.libsldp;

/** Counts what a stream buffer receives over a probe window of media time (or until the stream
 * ends), and the level of the decoder behind it. */
class Metrics {
    private enum PROBE {
        IDLE,
        RUNNING,
        DONE
    }

    private PROBE mProbe = PROBE.IDLE;
    private long mProbeStartNs;
    private long mProbeEndNs;
    private long mProbeFirstMs = -1;
    private long mBytes;
    private int mDurationMs;
    private volatile long mDecoderBufferLvl;

    // Results of the last finished probe, set by onGetProbeResults.
    long bytesProbe;
    int probeDurationMs;
    private long mProbeRealTimeMs;

    synchronized boolean canStartProbe() {
        return mProbe == PROBE.IDLE;
    }

    /** Counts the bytes of the next durationMs of media written to the buffer. */
    synchronized void startProbe(int durationMs) {
        mProbe = PROBE.RUNNING;
        mDurationMs = durationMs;
        mBytes = 0;
        mProbeFirstMs = -1;
        mProbeStartNs = System.nanoTime();
    }

    synchronized void onWrite(int bytes, long dtsMs) {
        if (mProbe != PROBE.RUNNING) {
            return;
        }
        if (mProbeFirstMs < 0) {
            mProbeFirstMs = dtsMs;
        }
        mBytes += bytes;
        if (dtsMs - mProbeFirstMs >= mDurationMs) {
            mProbe = PROBE.DONE;
            mProbeEndNs = System.nanoTime();
        }
    }

    /** The stream has ended: a running probe window closes here. */
    synchronized void onEnd() {
        if (mProbe == PROBE.RUNNING) {
            mProbe = PROBE.DONE;
            mProbeEndNs = System.nanoTime();
        }
    }

    synchronized boolean isProbeDone() {
        return mProbe == PROBE.DONE;
    }

    synchronized void onGetProbeResults() {
        bytesProbe = mBytes;
        probeDurationMs = mDurationMs;
        mProbeRealTimeMs = Math.max(1, (mProbeEndNs - mProbeStartNs) / 1_000_000);
        mProbe = PROBE.IDLE;
    }

    long getProbeRealTimeMs() {
        return mProbeRealTimeMs;
    }

    void setDecoderBufferLvl(long ms) {
        mDecoderBufferLvl = ms;
    }

    long getDecoderBufferLvl() {
        return mDecoderBufferLvl;
    }
}
