/*
 * An RTMP play session, driven by the callbacks from TcpConnection. onConnected sends C0/C1 and
 * onReceive finishes the handshake, then splits the input into chunks and joins them into messages
 * that onMessage dispatches. Commands move mState through connect, createStream and play.
 * Metadata, AAC or MP3 audio and AVC video tags create and fill the two StreamBuffers.
 * maybeSendStreamInfo announces the streams exactly once. The chunk-stream map, incoming chunk
 * size and acknowledgement counters are shared state that every readChunk call updates.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** An RTMP client that plays one stream: handshake, chunk streams, AMF0 commands, and FLV audio
 * and video into one StreamBuffer each. */
class RtmpConnection extends TcpConnection {
    private static final String TAG = "RtmpConnection";
    /**
     * Size of each of C1, S1 and S2 in the RTMP handshake.
     */
    private static final int HANDSHAKE_SIZE = 1536;
    /**
     * Fixed ids for the only two buffers; getStreamByStreamId matches on them.
     */
    private static final int VIDEO_ID = 1;
    private static final int AUDIO_ID = 2;

    /**
     * Advances only forward, in declaration order: handshake reply, connect _result, createStream
     * _result.
     */
    private enum STATE {
        HANDSHAKE,
        CONNECTING,
        CREATING_STREAM,
        PLAYING
    }

    /** What is known of a chunk stream: the last message header and the message being joined. */
    private static final class ChunkStream {
        /**
         * Absolute timestamp of the message being joined, in milliseconds.
         */
        long timestamp;
        /**
         * Delta applied when a fmt 3 chunk starts a new message.
         */
        long delta;
        /**
         * The last header's length, type and message stream id, which fmt 1 to 3 chunks inherit.
         */
        int length;
        int typeId;
        int streamId;
        // whether the last full header carried an extended timestamp, which type 3 chunks repeat
        boolean extended;
        /**
         * Null between messages; a new stream is created with the message's declared length.
         */
        ByteArrayOutputStream message;
    }

    private STATE mState = STATE.HANDSHAKE;
    /**
     * Keyed by chunk stream id; entries are created on first sight and never removed.
     */
    private final Map<Integer, ChunkStream> mChunkStreams = new HashMap<>();
    /**
     * RTMP default until the server sends Set Chunk Size (type 1).
     */
    private int mInChunkSize = 128;
    /**
     * Used until the server sends Window Acknowledgement Size (type 5); an acknowledgement goes
     * out each half window.
     */
    private long mWindowAckSize = 2_500_000;
    /**
     * Bytes of complete chunks parsed so far, excluding the handshake.
     */
    private long mReceived;
    private long mLastAck;
    /**
     * Stream id from the createStream _result, used for play and the buffer-length event.
     */
    private int mMediaStreamId;
    private StreamBuffer mVideo;
    private StreamBuffer mAudio;
    /**
     * onMetaData object; once set, it makes maybeSendStreamInfo wait for every codec it names.
     */
    private JSONObject mMeta;
    private boolean mInfoSent;

    RtmpConnection(Config config) {
        super(config);
    }

    @Override
    void onConnected() {
        // C0 is the version byte 3. C1's time and zero fields (bytes 1 to 8) are zeroed and its
        // remaining 1528 bytes stay random.
        byte[] c0c1 = new byte[1 + HANDSHAKE_SIZE];
        new Random().nextBytes(c0c1);
        c0c1[0] = 3;
        Arrays.fill(c0c1, 1, 9, (byte) 0);
        send(c0c1);
    }

    @Override
    void onReceive(ByteBuffer data) {
        if (mState == STATE.HANDSHAKE) {
            // Waits until S0, S1 and S2 (3073 bytes) are all present; returning leaves them
            // unconsumed.
            if (data.remaining() < 1 + 2 * HANDSHAKE_SIZE) {
                return;
            }
            // Skips S0, keeps S1 to echo back as C2, and skips S2 unchecked.
            data.get();
            byte[] s1 = new byte[HANDSHAKE_SIZE];
            data.get(s1);
            data.position(data.position() + HANDSHAKE_SIZE);
            send(s1);
            mState = STATE.CONNECTING;
            // connect is sent right after C2 without waiting for a reply, so the next bytes are
            // already chunks.
            sendConnect();
        }
        // Each whole chunk adds its byte count to mReceived; a partial chunk adds nothing.
        int start = data.position();
        while (readChunk(data)) {
            mReceived += data.position() - start;
            start = data.position();
        }
        // Leaves the position just after the last whole chunk, so a partial chunk stays unread.
        data.position(start);
        // Example: with the default window of 2,500,000, an Acknowledgement (type 3) carrying the
        // byte count goes out every 1,250,000 bytes.
        if (mReceived - mLastAck >= mWindowAckSize / 2) {
            mLastAck = mReceived;
            sendMessage(2, 3, 0, ByteBuffer.allocate(4).putInt((int) mReceived).array());
        }
    }

    /** Reads one chunk; false (and nothing taken) when it is not all here yet. */
    private boolean readChunk(ByteBuffer data) {
        int start = data.position();
        try {
            // Basic header: top 2 bits are fmt, low 6 bits are csid. 0 and 1 mean one or two more
            // bytes (low byte first) plus 64. Example: 0x03 gives fmt 0, csid 3; 0xC4 gives fmt 3,
            // csid 4.
            int first = data.get() & 0xff;
            int fmt = first >> 6;
            int csid = first & 0x3f;
            if (csid == 0) {
                csid = 64 + (data.get() & 0xff);
            } else if (csid == 1) {
                csid = 64 + (data.get() & 0xff) + ((data.get() & 0xff) << 8);
            }
            ChunkStream cs = mChunkStreams.get(csid);
            if (cs == null) {
                cs = new ChunkStream();
                mChunkStreams.put(csid, cs);
            }
            long ts = 0;
            // fmt 0 carries an absolute timestamp; fmt 1 and 2 carry a delta; fmt 3 carries none.
            if (fmt <= 2) {
                ts = u24(data);
            }
            int length = cs.length;
            int typeId = cs.typeId;
            int streamId = cs.streamId;
            // Only fmt 0 and 1 carry length and type; others reuse the chunk stream's last values.
            if (fmt <= 1) {
                length = u24(data);
                typeId = data.get() & 0xff;
            }
            if (fmt == 0) {
                // Message stream id is the one little-endian field, hence the byte reversal.
                streamId = Integer.reverseBytes(data.getInt());
            }
            // A 24-bit field of 0xffffff means a 4-byte extended timestamp follows. fmt 3 chunks
            // repeat it whenever the last full header had one.
            boolean extended = fmt <= 2 ? ts == 0xffffff : cs.extended;
            if (extended) {
                ts = data.getInt() & 0xffffffffL;
            }
            boolean newMessage = cs.message == null;
            int have = newMessage ? 0 : cs.message.size();
            // Example: a 300-byte message at chunk size 128 arrives as chunks of 128, 128 and 44
            // bytes.
            int size = Math.min(mInChunkSize, length - have);
            // Rewinds the whole header too, so the chunk is parsed again from its first byte next
            // time.
            if (data.remaining() < size) {
                data.position(start);
                return false;
            }
            // The timestamp advances only on a message's first chunk; later chunks of the same
            // message don't change it.
            if (newMessage) {
                // Absolute time with delta reset, so a following fmt 3 message keeps the same
                // timestamp.
                if (fmt == 0) {
                    cs.timestamp = ts;
                    cs.delta = 0;
                } else if (fmt == 1 || fmt == 2) {
                    cs.delta = ts;
                    cs.timestamp += ts;
                } else {
                    // Example: after a fmt 2 delta of 40 at time 1000, each new fmt 3 message
                    // lands at 1040, 1080 and so on.
                    cs.timestamp += cs.delta;
                }
                cs.message = new ByteArrayOutputStream(length);
            }
            cs.extended = extended;
            cs.length = length;
            cs.typeId = typeId;
            cs.streamId = streamId;
            byte[] chunk = new byte[size];
            data.get(chunk);
            cs.message.write(chunk, 0, size);
            if (cs.message.size() >= length) {
                byte[] message = cs.message.toByteArray();
                cs.message = null;
                onMessage(typeId, cs.timestamp, message);
            }
            return true;
        } catch (java.nio.BufferUnderflowException e) {
            data.position(start);
            return false;
        }
    }

    /**
     * Big-endian unsigned 24-bit value from the next three bytes.
     */
    private static int u24(ByteBuffer data) {
        return (data.get() & 0xff) << 16 | (data.get() & 0xff) << 8 | (data.get() & 0xff);
    }

    private void onMessage(int typeId, long timestamp, byte[] body) {
        ByteBuffer in = ByteBuffer.wrap(body);
        switch (typeId) {
            case 1:
                // Bit 31 is masked off, so the chunk size is read as a 31-bit positive value.
                mInChunkSize = in.getInt() & 0x7fffffff;
                break;
            case 5:
                mWindowAckSize = in.getInt() & 0xffffffffL;
                break;
            case 6:
                // Set Peer Bandwidth is answered with the current window size as Window
                // Acknowledgement Size.
                sendMessage(2, 5, 0, ByteBuffer.allocate(4).putInt((int) mWindowAckSize).array());
                break;
            case 4:
                // User Control: only event 6 is handled; other events are ignored.
                if (in.getShort() == 6) {
                    // ping request: answer with the same time
                    sendMessage(2, 4, 0, ByteBuffer.allocate(6).putShort((short) 7).putInt(in.getInt()).array());
                }
                break;
            case 8:
                onAudio(timestamp, body);
                break;
            case 9:
                onVideo(timestamp, body);
                break;
            case 18:
                onData(in);
                break;
            case 20:
                onCommand(in);
                break;
            default:
                break;
        }
    }

    private void onCommand(ByteBuffer in) {
        List<Object> values = new ArrayList<>();
        while (in.hasRemaining()) {
            values.add(readAmf(in));
        }
        // AMF values in order: name, transaction id, command object (or null), then the first
        // argument, which holds a status object or createStream's stream id.
        String name = String.valueOf(values.get(0));
        Object info = values.size() > 3 ? values.get(3) : null;
        Log.d(TAG, "command " + name + " " + info);
        // The first _result is taken as connect's reply, the next as createStream's; after
        // PLAYING, further _result messages do nothing.
        if (name.equals("_result")) {
            if (mState == STATE.CONNECTING) {
                mState = STATE.CREATING_STREAM;
                // Transaction 2 follows connect's transaction 1; sendCommand puts a null command
                // object before any arguments.
                sendCommand(0, "createStream", 2.0);
            } else if (mState == STATE.CREATING_STREAM && info instanceof Double) {
                mState = STATE.PLAYING;
                mMediaStreamId = ((Double) info).intValue();
                // Arguments after the null object are the stream name from the config and the
                // number -2.
                sendCommand(mMediaStreamId, "play", 0.0, mConfig.stream, -2.0);
                // set buffer length of the media stream to 3 s
                sendMessage(2, 4, 0, ByteBuffer.allocate(10).putShort((short) 3)
                        .putInt(mMediaStreamId).putInt(3000).array());
            }
        } else if (name.equals("_error") || name.equals("onStatus")) {
            JSONObject status = info instanceof JSONObject ? (JSONObject) info : new JSONObject();
            // A failure during connect is reported as AUTH_FAIL; later ones as UNKNOWN_FAIL. The
            // status object is passed along.
            if (name.equals("_error") || "error".equals(status.optString("level"))) {
                Log.e(TAG, "refused: " + status);
                fail(mState == STATE.CONNECTING ? SldpPlayer.STATUS.AUTH_FAIL : SldpPlayer.STATUS.UNKNOWN_FAIL, status);
            } else if ("NetStream.Play.Start".equals(status.optString("code"))) {
                notifyOnStateChange(SldpPlayer.CONNECTION_STATE.PLAY, SldpPlayer.STATUS.SUCCESS);
            }
        }
    }

    private void onData(ByteBuffer in) {
        Object name = readAmf(in);
        // Published metadata may be wrapped in @setDataFrame; the wrapper name is skipped to reach
        // onMetaData.
        if ("@setDataFrame".equals(name)) {
            name = readAmf(in);
        }
        if ("onMetaData".equals(name) && in.hasRemaining()) {
            Object meta = readAmf(in);
            if (meta instanceof JSONObject) {
                mMeta = (JSONObject) meta;
                // The raw metadata goes to ConnectionManager before the stream check, so it is
                // delivered even if the streams are already announced.
                ConnectionManager.INSTANCE.onRtmpMeta(connectionId_, mMeta);
                maybeSendStreamInfo(false);
            }
        }
    }

    private void onVideo(long timestamp, byte[] body) {
        // FLV video tag: low nibble of byte 0 is the codec id, high nibble the frame type (1 means
        // keyframe). Byte 1 is the AVC packet type, and bytes 2 to 4 the composition time.
        if (body.length < 5 || (body[0] & 0x0f) != 7) {
            return; // only AVC
        }
        byte[] payload = Arrays.copyOfRange(body, 5, body.length);
        // Packet type 0 is the sequence header; it creates the video buffer and sets size from the
        // codec data. Frames before it are dropped.
        if (body[1] == 0) {
            CodecData codecData = CodecData.parseSeqHeader(MediaFormat.MIMETYPE_VIDEO_AVC, payload);
            if (codecData != null) {
                if (mVideo == null) {
                    mVideo = newBuffer(StreamBuffer.createVideoBuffer(), VIDEO_ID);
                }
                mVideo.setCodecData(codecData);
                mVideo.setSize(new SldpPlayer.Size(codecData.getWidth(), codecData.getHeight()));
                maybeSendStreamInfo(false);
            }
        } else if (body[1] == 1 && mVideo != null) {
            maybeSendStreamInfo(true);
            // Shifting left 8 and back sign-extends the 24-bit field. Example: FF FF FE becomes
            // -2, so pts = timestamp - 2 while the dts stays at the timestamp.
            int cts = ((body[2] & 0xff) << 16 | (body[3] & 0xff) << 8 | (body[4] & 0xff)) << 8 >> 8;
            mVideo.writeAvcFrame(timestamp + cts, (int) timestamp, mVideo.getCodecData().toStartCodes(payload),
                    (body[0] & 0xf0) == 0x10);
        }
    }

    private void onAudio(long timestamp, byte[] body) {
        if (body.length < 2) {
            return;
        }
        // FLV sound format: 10 is AAC with a packet-type byte, 2 is MP3 with only the one header
        // byte.
        int format = (body[0] & 0xf0) >> 4;
        if (format == 10) {
            byte[] payload = Arrays.copyOfRange(body, 2, body.length);
            // AAC sequence header (packet type 0) creates the buffer; any other packet type is
            // treated as a raw frame once the buffer exists.
            if (body[1] == 0) {
                CodecData codecData = CodecData.parseSeqHeader(MediaFormat.MIMETYPE_AUDIO_AAC, payload);
                if (codecData != null) {
                    if (mAudio == null) {
                        mAudio = newBuffer(StreamBuffer.createAudioBuffer(), AUDIO_ID);
                    }
                    mAudio.setCodecData(codecData);
                    maybeSendStreamInfo(false);
                }
            } else if (mAudio != null) {
                maybeSendStreamInfo(true);
                mAudio.writeAacFrame(timestamp, 0, payload);
            }
        } else if (format == 2) {
            byte[] payload = Arrays.copyOfRange(body, 1, body.length);
            if (mAudio == null) {
                mAudio = newBuffer(StreamBuffer.createAudioBuffer(), AUDIO_ID);
            }
            // the first frame gives the codec data, even before the buffer plays
            mAudio.writeMp3Frame(timestamp, 0, payload);
            maybeSendStreamInfo(true);
        }
    }

    /**
     * Timescale 1000 because RTMP timestamps are in milliseconds.
     */
    private StreamBuffer newBuffer(StreamBuffer buffer, int streamId) {
        buffer.setConnectionId(connectionId_);
        buffer.setStreamId(streamId);
        buffer.setStream(mConfig.stream);
        buffer.setTimescale(1000);
        return buffer;
    }

    /** Tells the listener of the streams once each one that the metadata names has its codec data,
     * or, without metadata, once media arrives. */
    private void maybeSendStreamInfo(boolean mediaArrived) {
        if (mInfoSent) {
            return;
        }
        boolean videoKnown = mVideo != null && mVideo.getCodecData() != null;
        boolean audioKnown = mAudio != null && mAudio.getCodecData() != null;
        boolean ready;
        // Example: metadata names both codecs and the AAC header arrives first, so nothing is
        // sent. When the AVC header arrives, both are known and the info goes out.
        if (mMeta != null) {
            ready = (videoKnown || !mMeta.has("videocodecid")) && (audioKnown || !mMeta.has("audiocodecid"));
        } else {
            ready = mediaArrived;
        }
        // At least one stream must have codec data. Without metadata, the first frame announces
        // whatever is known by then.
        if (ready && (videoKnown || audioKnown)) {
            mInfoSent = true;
            // Every existing buffer is switched to PLAY before the listener hears of them.
            for (StreamBuffer buffer : getStreamInfo()) {
                buffer.setState(StreamBuffer.STATE.PLAY);
            }
            onStreamInfoReceived();
        }
    }

    private void sendConnect() {
        JSONObject args = new JSONObject();
        try {
            args.put("app", mConfig.app);
            args.put("flashVer", "LNX 9,0,124,2");
            args.put("tcUrl", (mConfig.ssl ? "rtmps://" : "rtmp://") + mConfig.host + ":" + mConfig.port + "/" + mConfig.app);
            args.put("fpad", false);
            args.put("capabilities", 15.0);
            args.put("audioCodecs", 3191.0);
            args.put("videoCodecs", 252.0);
            args.put("videoFunction", 1.0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sendCommand(0, "connect", 1.0, args);
    }

    private void sendCommand(int streamId, String name, double transaction, Object... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAmf(out, name);
        writeAmf(out, transaction);
        // Commands whose first argument is not an object get an AMF null in the command-object
        // slot. Example: createStream becomes name, 2, null.
        if (args.length == 0 || !(args[0] instanceof JSONObject)) {
            writeAmf(out, null);
        }
        for (Object arg : args) {
            writeAmf(out, arg);
        }
        sendMessage(3, 20, streamId, out.toByteArray());
    }

    /** Sends a message on a chunk stream, in chunks of the default 128 bytes. */
    private void sendMessage(int csid, int typeId, int streamId, byte[] body) {
        // One fmt 0 header with timestamp 0, big-endian length, type and little-endian stream id.
        // The csid must fit the one-byte basic header, so it must be below 64.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(csid);
        out.write(new byte[3], 0, 3);
        out.write(body.length >> 16);
        out.write(body.length >> 8);
        out.write(body.length);
        out.write(typeId);
        byte[] id = ByteBuffer.allocate(4).putInt(Integer.reverseBytes(streamId)).array();
        out.write(id, 0, 4);
        // Later pieces get a one-byte fmt 3 header. Example: a 300-byte body is sent as the
        // 12-byte header, 128 bytes, 1, 128, 1, 44. This class never announces a larger chunk
        // size.
        for (int pos = 0; pos < body.length; pos += 128) {
            if (pos > 0) {
                out.write(0xc0 | csid);
            }
            out.write(body, pos, Math.min(128, body.length - pos));
        }
        send(out.toByteArray());
    }

    private static void writeAmf(ByteArrayOutputStream out, Object value) {
        // AMF0 markers: 5 null, 0 number as an 8-byte big-endian double, 1 boolean, 3 object, and
        // 2 string for anything else via toString.
        if (value == null) {
            out.write(5);
        } else if (value instanceof Number) {
            out.write(0);
            byte[] number = ByteBuffer.allocate(8).putDouble(((Number) value).doubleValue()).array();
            out.write(number, 0, 8);
        } else if (value instanceof Boolean) {
            out.write(1);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            out.write(3);
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                writeUtf8(out, key);
                writeAmf(out, object.opt(key));
            }
            // An empty key followed by marker 9 closes the object.
            out.write(new byte[]{0, 0, 9}, 0, 3);
        } else {
            out.write(2);
            writeUtf8(out, value.toString());
        }
    }

    /**
     * Two-byte big-endian length prefix, as used by AMF0 short strings and object keys.
     */
    private static void writeUtf8(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static String readUtf8(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Object readAmf(ByteBuffer in) {
        // AMF0 types: 0 number, 1 boolean, 2 short string, 12 long string, 3 object, 8 ECMA array,
        // 10 strict array, 11 date. Any other marker yields null and reads nothing more.
        int type = in.get() & 0xff;
        switch (type) {
            case 0:
                return in.getDouble();
            case 1:
                return in.get() != 0;
            case 2:
                return readUtf8(in, in.getShort() & 0xffff);
            case 12:
                return readUtf8(in, in.getInt());
            case 3:
            case 8: {
                // The ECMA array's count is skipped; its entries end with the same marker as an
                // object.
                if (type == 8) {
                    in.getInt();
                }
                JSONObject object = new JSONObject();
                while (true) {
                    String key = readUtf8(in, in.getShort() & 0xffff);
                    // Peeks the byte after an empty key without consuming it. Only marker 9 ends
                    // the object; otherwise the empty key is read as a normal entry.
                    if (key.isEmpty() && (in.get(in.position()) & 0xff) == 9) {
                        in.get();
                        return object;
                    }
                    Object item = readAmf(in);
                    try {
                        // AMF null is stored as JSONObject.NULL, because org.json removes a key
                        // when put is given null.
                        object.put(key, item == null ? JSONObject.NULL : item);
                    } catch (JSONException e) {
                        // a key JSON cannot hold is left out
                    }
                }
            }
            case 10: {
                JSONArray array = new JSONArray();
                // A strict array has a 4-byte count followed by that many values.
                for (int n = in.getInt(); n > 0; n--) {
                    array.put(readAmf(in));
                }
                return array;
            }
            case 11: {
                // A date is a millisecond double followed by a 2-byte time-zone field, which is
                // discarded.
                double time = in.getDouble();
                in.getShort();
                return time;
            }
            default:
                return null;
        }
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        // Linear search over at most two buffers, with ids 1 (video) and 2 (audio).
        for (StreamBuffer buffer : getStreamInfo()) {
            if (buffer.getStreamId() == streamId) {
                return buffer;
            }
        }
        return null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // A fresh list on each call, video first, holding only the buffers created so far.
        List<StreamBuffer> list = new ArrayList<>();
        if (mVideo != null) {
            list.add(mVideo);
        }
        if (mAudio != null) {
            list.add(mAudio);
        }
        return list;
    }
}
