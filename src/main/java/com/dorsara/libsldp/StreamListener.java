/*
 * Callbacks a StreamBuffer sends about its connection's stream info and its buffer: ready,
 * released, low, critical, starved.
 */
package com.dorsara.libsldp;

interface StreamListener {
    void onStreamInfoReceived(int connectionId);
    void onBufferReady(StreamBuffer streamBuffer);
    void onBufferRelease(StreamBuffer streamBuffer);
    void onLowBuffer(StreamBuffer streamBuffer, long msLeft);
    void onCriticalBuffer(StreamBuffer streamBuffer, long msLeft);
    void onStarvation(StreamBuffer streamBuffer);
}
