/*
 * Receives an SRT stream on a background thread and turns its elementary streams into the player's
 * stream buffers. start() registers with the shared SrtSender, connects, then polls receive(); the
 * sender calls back processVideoMessage and processAudioMessage, which write frames into
 * videoStream and audioStream. Those buffers are created only after the first non-empty receive
 * reports stream ids, and codec data is fetched on the first frame of each stream. close() runs at
 * most once, guarded by mState, and sends the single DISCONNECTED notification whether it is
 * reached from release() or from the end of the loop.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Log;

import com.dorsara.libsrtsender.SrtSender;

import java.util.ArrayList;
import java.util.Collection;

class SrtConnection extends Connection implements SrtSender.SrtListener {
    private final String TAG = "SrtConnection";
    private final SrtConfig mConfig;
    private final SrtSender sender = ConnectionManager.INSTANCE.getSrtSender();

    private enum SRT_STATE {
        ACTIVE,
        CLOSED,
    }

    /**
     * Volatile because close() may run on the caller's thread while the receive loop reads this
     * flag on the sender thread.
     */
    private volatile SRT_STATE mState = SRT_STATE.ACTIVE;

    private StreamBuffer videoStream;
    private StreamBuffer audioStream;

    private int videoPid;
    private int videoType;

    private int audioPid;
    private int audioType;

    /**
     * Static, so after one connection raises it to 50, every later connection in the process also
     * starts with 50.
     */
    private static int numChunks = 1;

    SrtConnection(int connectionId_, SrtConfig config) {
        this.connectionId_ = connectionId_;
        mConfig = config;
    }

    @Override
    void release() {
        // Because close() is idempotent, the close in the loop's finally block then does nothing,
        // and listeners see DISCONNECTED with SUCCESS.
        close(SldpPlayer.STATUS.SUCCESS);
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, streamId));
        // Ids are fixed at 1 for video and 2 for audio by the init methods; null comes back before
        // discovery or for any other id.
        if (videoStream != null) {
            if (videoStream.getStreamId() == streamId) {
                return videoStream;
            }
        }
        if (audioStream != null) {
            if (audioStream.getStreamId() == streamId) {
                return audioStream;
            }
        }
        return null;
    }

    private void initVideoStream() {
        videoStream = StreamBuffer.createVideoBuffer();
        videoStream.setTimescale(90000);
        videoStream.setConnectionId(connectionId_);
        videoStream.setStreamId(1);
        // Size stays -1 by -1 until setExtradata copies the dimensions from parsed codec data.
        videoStream.setSize(new SldpPlayer.Size(-1, -1));
        videoStream.setState(StreamBuffer.STATE.PLAY);
        videoStream.setStream("VIDEO");
    }

    private void initAudioStream() {
        audioStream = StreamBuffer.createAudioBuffer();
        audioStream.setTimescale(90000);
        audioStream.setConnectionId(connectionId_);
        audioStream.setStreamId(2);
        audioStream.setState(StreamBuffer.STATE.PLAY);
        audioStream.setStream("AUDIO");
    }

    /**
     * Null codec data leaves the buffer untouched, so the frame handlers keep dropping frames and
     * retry the fetch on the next frame.
     */
    private void setExtradata(StreamBuffer streamBuffer, CodecData extradata) {
        if (extradata != null) {
            streamBuffer.setCodecData(extradata);
            streamBuffer.setSize(new SldpPlayer.Size(extradata.getWidth(), extradata.getHeight()));
        }
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // Empty until the receive loop has discovered at least one stream.
        Collection<StreamBuffer> res = new ArrayList<>();
        if (videoStream != null) {
            res.add(videoStream);
        }
        if (audioStream != null) {
            res.add(audioStream);
        }
        return res;
    }

    private static class SrtError extends Exception {}

    private Thread mSenderThread = null;

    void start() {
        // Only one thread is ever launched; the field is never cleared, so a connection cannot be
        // restarted after it ends.
        if(mSenderThread != null) {
            return;
        }
        mSenderThread = new Thread() {
            @Override
            public void run() {
                notifyOnStateChange(
                        SldpPlayer.CONNECTION_STATE.INITIALIZED, SldpPlayer.STATUS.SUCCESS
                );
                // Stays UNKNOWN_FAIL unless the finally block maps result[0] to a specific
                // failure.
                SldpPlayer.STATUS status = SldpPlayer.STATUS.UNKNOWN_FAIL;
                // Without a sender this returns before close(), so mState stays ACTIVE.
                if (sender == null) {
                    notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, status);
                    return;
                }
                sender.addListener(connectionId_, SrtConnection.this);

                // Encryption is enabled only for a 10 to 64 character passphrase with a key length
                // of 16, 24 or 32; otherwise encrypted stays false, though the passphrase is still
                // handed to register.
                boolean encrypted = false;
                if (mConfig.passphrase != null) {
                    if (mConfig.passphrase.length() >= 10 && mConfig.passphrase.length() <= 64) {
                        if (mConfig.pbkeylen == 16 || mConfig.pbkeylen == 24 ||
                                mConfig.pbkeylen == 32) {
                            encrypted = true;
                        }
                    }
                }
                // Only a stream id of 1 to 512 characters is passed on; empty or longer values
                // become null.
                String streamId = null;
                if (mConfig.streamid != null) {
                    if (mConfig.streamid.length() > 0 && mConfig.streamid.length() <= 512) {
                        streamId = mConfig.streamid;
                    }
                }

                // One-element array used as an out-parameter by srtConnect and receive; the
                // finally block reads its code.
                int result[] = {0};
                try {
                    int srtMode = 2;
                    sender.register(connectionId_, srtMode, encrypted, mConfig.passphrase,
                            mConfig.pbkeylen, mConfig.latency, mConfig.maxbw, streamId);
                    // The CLOSED check aborts when release() ran while the connect call was
                    // blocking.
                    if (sender.srtConnect(connectionId_, mConfig.connectMode, mConfig.host,
                            mConfig.port, result) == -1 || mState == SRT_STATE.CLOSED) {
                        throw new SrtError();
                    }
                    notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
                    // The loop exits on interrupt, a receive error, the exception from sleep, or
                    // once close() has run.
                    while (!isInterrupted()) {
                        if (mState == SRT_STATE.CLOSED) {
                            break;
                        }
                        int numRead = sender.receive(connectionId_, numChunks, result);
                        switch (numRead) {
                            case -1:
                                throw new SrtError();
                            case 0:
                                sleep(100);
                                break;
                            default:
                                // Discovery repeats on each non-empty receive until some pid is
                                // found; for example pids {256, 0} create only the video buffer
                                // and leave audioPid at 0.
                                if (videoPid == 0 && audioPid == 0) {
                                    int pids[] = new int[2];
                                    int types[] = new int[2];
                                    sender.getActualIds(connectionId_, pids, types);
                                    if (pids[0] > 0) {
                                        videoPid = pids[0];
                                        videoType = types[0];
                                        initVideoStream();
                                        Log.d(TAG, String.format("Has video stream pid=%d type=%d",
                                                videoPid, videoType));
                                    }
                                    if (pids[1] > 0) {
                                        audioPid = pids[1];
                                        audioType = types[1];
                                        initAudioStream();
                                        Log.d(TAG, String.format("Has audio stream pid=%d type=%d",
                                                audioPid, audioType));
                                    }
                                    // Stream info is announced only when a stream exists, and
                                    // later receives then ask for 50 chunks instead of 1.
                                    if (videoPid > 0 || audioPid > 0) {
                                        onStreamInfoReceived();
                                        numChunks = 50;
                                    }
                                }
                                break;
                        }
                    }
                } catch (SrtError e) {
                    // status is derived from result[0] below
                } catch(InterruptedException e) {
                    // this call throws InterruptedException in case of sleep(100)
                    Thread.currentThread().interrupt();
                } finally {
                    // Codes 3, 2 and 1 map to connection, handshake and auth failures; any other
                    // code keeps UNKNOWN_FAIL. close() runs before unregistering so srtClose still
                    // finds the registered connection.
                    switch (result[0]) {
                        case 3:
                            status = SldpPlayer.STATUS.CONN_FAIL;
                            break;
                        case 2:
                            status = SldpPlayer.STATUS.HANDSHAKE_FAIL;
                            break;
                        case 1:
                            status = SldpPlayer.STATUS.AUTH_FAIL;
                            break;
                    }
                    close(status);
                    sender.unregister(connectionId_);
                    sender.removeListener(connectionId_);
                }
            }
        };
        mSenderThread.start();
    }

    /**
     * Synchronized plus the state check make repeated calls from both threads notify only once;
     * the sender is fetched again from ConnectionManager instead of using the field.
     */
    private synchronized void close(SldpPlayer.STATUS status) {
        if (mState != SRT_STATE.CLOSED) {
            mState = SRT_STATE.CLOSED;
            SrtSender localSender = ConnectionManager.INSTANCE.getSrtSender();
            if (localSender != null) {
                localSender.srtClose(connectionId_);
            }
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, status);
        }
    }

    /**
     * Only types 0x1b (parsed as AVC) and 0x24 (built from records 1 to 3) set codec data; any
     * other type leaves it null, so every video frame is dropped.
     */
    private void getVideoConfigRecord(SrtSender sender) {
        switch (videoType) {
            case 0x1b:
                byte[] config = sender.getConfigRecord(connectionId_, 0);
                if (config != null) {
                    CodecData codecData = CodecData.parseSeqHeader(MediaFormat.MIMETYPE_VIDEO_AVC, config);
                    setExtradata(videoStream, codecData);
                }
                break;
            case 0x24:
                byte[] hevcConfig1 = sender.getConfigRecord(connectionId_, 1);
                if (hevcConfig1 != null) {
                    // Only the first record is null-checked; records 2 and 3 go to newHevc as
                    // returned.
                    byte[] hevcConfig2 = sender.getConfigRecord(connectionId_, 2);
                    byte[] hevcConfig3 = sender.getConfigRecord(connectionId_, 3);
                    CodecData hevcCodecData = CodecData.newHevc(hevcConfig1, hevcConfig2, hevcConfig3);
                    setExtradata(videoStream, hevcCodecData);
                }
                break;
        }
    }

    private void getAudioHeader(SrtSender sender) {
        // Record index 4 holds the header that is parsed as AAC.
        byte[] config = sender.getConfigRecord(connectionId_, 4);
        if (config != null) {
            CodecData codecData = CodecData.parseSeqHeader(MediaFormat.MIMETYPE_AUDIO_AAC, config);
            setExtradata(audioStream, codecData);
        }
    }

    @Override
    public void processVideoMessage(byte[] video, long pts, long dts, boolean keyFrame) {
        if (videoStream == null) {
            return;
        }
        // Frames arriving before codec data can be built are discarded, and the fetch is retried
        // on each of them.
        if (videoStream.getCodecData() == null) {
            getVideoConfigRecord(sender);
        }

        if (videoStream.getCodecData() != null) {
            // The same write method serves both video types handled above.
            videoStream.writeAvcFrame(pts, (int) dts, video, keyFrame);
        }
    }

    @Override
    public void processAudioMessage(byte[] audio, long dts) {
        if (audioStream == null) {
            return;
        }
        // Types 0x03 and 0x04 are written without codec data; 0x0f needs the header first, and any
        // other type is dropped.
        switch (audioType) {
            case 0x03:
            case 0x04:
                audioStream.writeMp3Frame(dts, 0, audio);
                break;
            case 0x0f:
                if (audioStream.getCodecData() == null) {
                    getAudioHeader(sender);
                }
                if (audioStream.getCodecData() != null) {
                    audioStream.writeAacFrame(dts, 0, audio);
                }
                break;
        }
    }

    @Override
    long getBytesRecv() {
        return 0;
    }

    @Override
    long getBytesSent() {
        return 0;
    }
}
