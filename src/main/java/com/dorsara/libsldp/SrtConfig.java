/*
 * Mutable SRT settings filled in by callers; latency starts at DEFAULT_LATENCY (120) and every
 * other field at its Java default.
 */
package com.dorsara.libsldp;

public class SrtConfig {
    public static final int DEFAULT_LATENCY = 120;

    public String host;
    public int port;
    public String passphrase;
    public int pbkeylen;
    public int latency = DEFAULT_LATENCY;
    public int maxbw;
    public String streamid;
    // 0 caller, 1 listener, 2 rendezvous
    public int connectMode;
}
