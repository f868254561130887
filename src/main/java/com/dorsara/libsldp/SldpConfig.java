/*
 * Public SLDP session settings; abrMode starts AUTOMATIC, other fields at Java defaults.
 */
package com.dorsara.libsldp;

public class SldpConfig {
    public String uri;
    public int offsetMs;
    public boolean steady;
    public int preferredBitrate;
    public SldpPlayer.Size initialResolution;
    public SldpPlayer.Size resolutionLimit;
    public SldpPlayer.ABR_MODE abrMode = SldpPlayer.ABR_MODE.AUTOMATIC;
}
