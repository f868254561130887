package com.dorsara.libsldp;

/** A decoded video frame held by the decoder until the player releases it to the surface. */
class RenderItem {
    final int index;
    /**
     * In milliseconds, while the decoder's BufferInfo gives microseconds.
     */
    final long presentationTimeMs;

    RenderItem(int index, long presentationTimeMs) {
        this.index = index;
        this.presentationTimeMs = presentationTimeMs;
    }
}
