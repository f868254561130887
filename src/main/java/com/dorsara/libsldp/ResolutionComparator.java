package com.dorsara.libsldp;

import java.util.Comparator;

/** Orders video streams by picture height, then width. */
class ResolutionComparator implements Comparator<StreamBuffer> {
    @Override
    public int compare(StreamBuffer a, StreamBuffer b) {
        int byHeight = Integer.compare(a.getSize().height, b.getSize().height);
        return byHeight != 0 ? byHeight : Integer.compare(a.getSize().width, b.getSize().width);
    }
}
