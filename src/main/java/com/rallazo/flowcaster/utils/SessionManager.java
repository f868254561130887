package com.rallazo.flowcaster.utils;

import com.dorsara.libsldp.SrtConfig;

/** Buffering and latency of this session, kept in memory. */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private int mBuffering = 1000;
    private int mLatency = SrtConfig.DEFAULT_LATENCY;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public int getBuffering() {
        return mBuffering;
    }

    public void setBuffering(int buffering) {
        mBuffering = buffering;
    }

    public int getLatency() {
        return mLatency;
    }

    public void setLatency(int latency) {
        mLatency = latency;
    }
}
