package com.dorsara.libsldp;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Vector;

abstract class Connection {
    int connectionId_;

    static class PlayRequest {
        final int streamId;
        // ms back from live
        final int offsetMs;
        // ms of media to send, 0 = until cancelled
        final int durationMs;

        PlayRequest(int streamId, int offsetMs, int durationMs) {
            this.streamId = streamId;
            this.offsetMs = offsetMs;
            this.durationMs = durationMs;
        }
    }

    abstract void release();

    abstract StreamBuffer getStreamByStreamId(int streamId);

    abstract Collection<StreamBuffer> getStreamInfo();

    abstract long getBytesRecv();

    abstract long getBytesSent();

    /** Streams of a connection without play commands flow on their own. */
    void playStreams(Vector<PlayRequest> requests) {
    }

    void cancelStreams(Vector<Integer> streamIds) {
        for (int streamId : streamIds) {
            StreamBuffer buffer = getStreamByStreamId(streamId);
            if (buffer != null) {
                buffer.stop();
            }
        }
    }

    void notifyOnStateChange(SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status) {
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId_, state, status, new JSONObject());
    }

    void onStreamInfoReceived() {
        StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(connectionId_);
        if (listener != null) {
            listener.onStreamInfoReceived(connectionId_);
        }
    }
}
