package com.dorsara.libsldp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

// Shell until its issue lands.
class RtmpConnection extends TcpConnection {
    RtmpConnection(Config config) {
        super(config);
    }

    @Override
    void onConnected() {
    }

    @Override
    void onReceive(ByteBuffer data) {
        data.position(data.limit());
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        return null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        return new ArrayList<>();
    }
}
