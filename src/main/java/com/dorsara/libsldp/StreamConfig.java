/*
 * Gathers the settings for one stream from a PlayerConfig plus either an SLDP or an SRT config.
 * The base constructor copies the shared player fields, and the other two chain to it before
 * adding their own. The SRT form has no uri of its own, so one is built from host and port.
 */
package com.dorsara.libsldp;

import java.util.Locale;

class StreamConfig {
    String uri;
    SldpPlayer.MODE mode;
    int bufferingMs;
    int thresholdMs;
    boolean disableMediaSyncApi;
    boolean steady;
    int offsetMs;
    int preferredBitrate;
    SldpPlayer.Size initialResolution;
    SldpPlayer.Size resolutionLimit;
    /**
     * Only the SLDP constructor replaces this, so URI and SRT configs keep AUTOMATIC.
     */
    SldpPlayer.ABR_MODE abrMode = SldpPlayer.ABR_MODE.AUTOMATIC;
    SrtConfig srtConfig;

    StreamConfig(PlayerConfig config, String uri) {
        this.uri = uri;
        mode = config.mode;
        bufferingMs = config.bufferingMs;
        thresholdMs = config.thresholdMs;
        disableMediaSyncApi = config.disableMediaSyncApi;
    }

    StreamConfig(PlayerConfig config, SldpConfig sldpConfig) {
        this(config, sldpConfig.uri);
        steady = sldpConfig.steady;
        offsetMs = sldpConfig.offsetMs;
        preferredBitrate = sldpConfig.preferredBitrate;
        initialResolution = sldpConfig.initialResolution;
        resolutionLimit = sldpConfig.resolutionLimit;
        abrMode = sldpConfig.abrMode;
    }

    StreamConfig(PlayerConfig config, SrtConfig srtConfig) {
        this(config, "srt://" + (srtConfig.host.contains(":") ? "[" + srtConfig.host + "]" : srtConfig.host)
                + ":" + srtConfig.port);
        this.srtConfig = srtConfig;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "StreamConfig uri=%s mode=%s buffering=%d steady=%b offset=%d abr=%s",
                uri, mode, bufferingMs, steady, offsetMs, abrMode);
    }
}
