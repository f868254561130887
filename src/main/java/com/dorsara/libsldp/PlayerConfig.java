package com.dorsara.libsldp;

/**
 * Playback settings; defaults are audio and video with 1000 ms buffering.
 */
public class PlayerConfig {
    public SldpPlayer.MODE mode = SldpPlayer.MODE.AUDIO_VIDEO;
    public int bufferingMs = 1000;
    // How far playback may fall behind real time before the player reports starvation.
    public int thresholdMs = 2000;
    public boolean disableMediaSyncApi;
}
