package com.dorsara.libsldp;

import java.util.Comparator;

/** Orders streams by bandwidth. */
class BandwidthComparator implements Comparator<StreamBuffer> {
    @Override
    public int compare(StreamBuffer a, StreamBuffer b) {
        return Integer.compare(a.getBandwidth(), b.getBandwidth());
    }
}
