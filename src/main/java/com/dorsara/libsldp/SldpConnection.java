/*
 * SLDP over WebSocket. onConnected sends the HTTP upgrade request, and onReceive checks the
 * reply's accept key before parsing frames. Text messages are JSON commands. The status command
 * builds one StreamBuffer per listed rendition, numbered from 1, and reports whether steady mode
 * can be used. Binary messages carry a serial number, a kind, times and a payload for one of those
 * buffers. playStreams and cancelStreams send Play and Cancel commands by serial number. Status
 * must arrive before media or play requests, since every lookup searches mStreams.
 */
package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/** SLDP over WebSocket: the server lists its renditions, the client plays and cancels them by
 * serial number, and binary messages carry each rendition's codec config and frames. */
class SldpConnection extends TcpConnection {
    private static final String TAG = "SldpConnection";
    /**
     * Fixed GUID from RFC 6455, appended to the key to compute Sec-WebSocket-Accept.
     */
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Kind byte of a binary media message: 0 is codec config, 1 a keyframe, and any other value a
     * non-key frame.
     */
    private static final int KIND_CONFIG = 0;
    private static final int KIND_KEY_FRAME = 1;

    /**
     * 16 random bytes in Base64, sent as Sec-WebSocket-Key and later checked against the accept
     * value.
     */
    private final String mKey;
    private boolean mUpgraded;
    /**
     * Payloads of a fragmented message, joined until a frame with FIN set.
     */
    private final ByteArrayOutputStream mMessage = new ByteArrayOutputStream();
    /**
     * Opcode of the message's first frame, since continuation frames carry opcode 0.
     */
    private int mMessageOpcode;
    private final List<StreamBuffer> mStreams = new ArrayList<>();
    private final Random mRandom = new Random();

    SldpConnection(Config config) {
        super(config);
        byte[] key = new byte[16];
        mRandom.nextBytes(key);
        mKey = Base64.encodeToString(key, Base64.NO_WRAP);
    }

    @Override
    void onConnected() {
        String request = "GET /" + mConfig.app + "/" + mConfig.stream + " HTTP/1.1\r\n"
                + "Host: " + mConfig.host + ":" + mConfig.port + "\r\n"
                + "User-Agent: " + ConnectionManager.INSTANCE.getUserAgent() + "\r\n"
                + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + mKey + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
        send(request.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    void onReceive(ByteBuffer data) {
        if (!mUpgraded) {
            String head = readHttpHead(data);
            if (head == null || !onUpgrade(head)) {
                return;
            }
            mUpgraded = true;
        }
        // Frames are parsed until one is incomplete or a close frame is seen.
        while (mUpgraded && readFrame(data)) {
            // each complete WebSocket frame
        }
    }

    private boolean onUpgrade(String header) {
        String[] lines = header.split("\r\n");
        int code = httpStatus(header);
        String accept = null;
        for (String line : lines) {
            if (line.toLowerCase().startsWith("sec-websocket-accept:")) {
                // 21 is the length of "sec-websocket-accept:", so this keeps only the header's
                // value.
                accept = line.substring(21).trim();
            }
        }
        boolean accepted = false;
        try {
            // The expected value is Base64 of SHA-1 over key plus GUID; a missing header leaves
            // accept null and fails the check.
            accepted = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((mKey + WS_GUID).getBytes(StandardCharsets.US_ASCII)), Base64.NO_WRAP).equals(accept);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "no SHA-1");
        }
        if (code != 101 || !accepted) {
            Log.e(TAG, lines[0]);
            // 401 or 403 maps to AUTH_FAIL; 101 with a wrong accept, or code 0, to HANDSHAKE_FAIL;
            // any other code (for example 404) to CONN_FAIL.
            fail(code == 401 || code == 403 ? SldpPlayer.STATUS.AUTH_FAIL
                    : code == 101 || code == 0 ? SldpPlayer.STATUS.HANDSHAKE_FAIL : SldpPlayer.STATUS.CONN_FAIL);
            return false;
        }
        return true;
    }

    /** Reads one WebSocket frame; false (and nothing taken) when it is not all here yet. */
    private boolean readFrame(ByteBuffer data) {
        int start = data.position();
        if (data.remaining() < 2) {
            return false;
        }
        // FIN is bit 7 of the first byte and the opcode is its low nibble. The second byte holds
        // the mask bit and a 7-bit length, where 126 and 127 announce 2-byte and 8-byte lengths.
        int first = data.get() & 0xff;
        int second = data.get() & 0xff;
        long length = second & 0x7f;
        // Counts the extended-length and mask bytes needed before the payload length can be known.
        int need = ((second & 0x80) != 0 ? 4 : 0) + (length == 126 ? 2 : length == 127 ? 8 : 0);
        if (data.remaining() < need) {
            data.position(start);
            return false;
        }
        if (length == 126) {
            length = data.getShort() & 0xffff;
        } else if (length == 127) {
            length = data.getLong();
        }
        byte[] mask = new byte[4];
        // Unmasked frames keep an all-zero mask, so the XOR below leaves the payload unchanged.
        if ((second & 0x80) != 0) {
            data.get(mask);
        }
        if (data.remaining() < length) {
            data.position(start);
            return false;
        }
        byte[] payload = new byte[(int) length];
        data.get(payload);
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= mask[i % 4];
        }
        int opcode = first & 0x0f;
        // Ping (9) is answered with a pong (10) carrying the same payload. Close (8) disconnects
        // and stops parsing. Other control opcodes are consumed and ignored.
        if (opcode == 9) {
            sendFrame(10, payload);
        } else if (opcode == 8) {
            onDisconnected();
            return false;
        } else if (opcode <= 2) {
            // Text (1) or binary (2) starts a new message; continuation (0) appends. Example: a
            // text frame "ab" without FIN, then a continuation "c" with FIN, delivers "abc" as
            // text.
            if (opcode != 0) {
                mMessageOpcode = opcode;
                mMessage.reset();
            }
            mMessage.write(payload, 0, payload.length);
            if ((first & 0x80) != 0) {
                onMessage(mMessageOpcode, mMessage.toByteArray());
            }
        }
        return true;
    }

    private void onMessage(int opcode, byte[] message) {
        try {
            // Text is parsed as a JSON command and anything else as media; bad JSON is logged and
            // the message dropped.
            if (opcode == 1) {
                onCommand(new JSONObject(new String(message, StandardCharsets.UTF_8)));
            } else {
                onMedia(ByteBuffer.wrap(message));
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad command: " + e);
        }
    }

    private void onCommand(JSONObject command) throws JSONException {
        Log.d(TAG, "command " + command.optString("command"));
        if (command.optString("command").equals("status")) {
            JSONArray streams = command.getJSONArray("streams");
            // Steady is reported supported only when the list is non-empty and every entry has
            // wallclock_ms. Example: two streams with one lacking it gives STEADY_UNSUPPORTED.
            boolean steady = streams.length() > 0;
            for (int i = 0; i < streams.length(); i++) {
                JSONObject info = streams.getJSONObject(i);
                boolean video = info.getString("type").equals("video");
                StreamBuffer buffer = video ? StreamBuffer.createVideoBuffer() : StreamBuffer.createAudioBuffer();
                buffer.setConnectionId(connectionId_);
                // Serial numbers are 1-based in list order; media messages and play requests refer
                // to these.
                buffer.setStreamId(i + 1);
                buffer.setStream(info.getString("stream"));
                buffer.setBandwidth(info.optInt("bandwidth"));
                // Codec "avc" maps to AVC; any other value is treated as AAC.
                buffer.setMimeType(info.optString("codec").equals("avc")
                        ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_AUDIO_AAC);
                buffer.setTimescale(1000);
                if (video) {
                    buffer.setSize(new SldpPlayer.Size(info.optInt("width"), info.optInt("height")));
                }
                buffer.setSteadyDelayMs(mConfig.steadyDelayMs);
                if (info.has("wallclock_ms")) {
                    buffer.setSteadyReference(info.getLong("wallclock_ms"), info.getLong("timestamp"));
                } else {
                    steady = false;
                }
                mStreams.add(buffer);
            }
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.STEADY_SUPPORT_CHECK,
                    steady ? SldpPlayer.STATUS.SUCCESS : SldpPlayer.STATUS.STEADY_UNSUPPORTED);
            onStreamInfoReceived();
        } else if (command.optString("command").equals("end")) {
            // end names a rendition by serial number; an unknown one is ignored.
            StreamBuffer buffer = getStreamByStreamId(command.getInt("sn"));
            if (buffer != null) {
                buffer.stop();
            }
        }
    }

    private void onMedia(ByteBuffer message) {
        // Layout: 1-byte serial number, 1-byte kind, 8-byte time in ms, 4-byte composition offset
        // in ms, then the payload.
        StreamBuffer buffer = getStreamByStreamId(message.get() & 0xff);
        int kind = message.get();
        long timeMs = message.getLong();
        int compositionMs = message.getInt();
        byte[] payload = new byte[message.remaining()];
        message.get(payload);
        // The header is read before this check, so a message for an unknown serial number is
        // simply dropped.
        if (buffer == null) {
            return;
        }
        if (kind == KIND_CONFIG) {
            // Config payloads are parsed with the mime type chosen from the status command.
            CodecData codecData = CodecData.parseSeqHeader(buffer.getMimeType(), payload);
            if (codecData != null) {
                buffer.setCodecData(codecData);
            }
        } else if (buffer.getType() == SldpPlayer.STREAM_TYPE.VIDEO) {
            // Example: time 1000 and composition 40 give pts 1040 and dts 1000.
            buffer.writeAvcFrame(timeMs + compositionMs, (int) timeMs, buffer.getCodecData().toStartCodes(payload),
                    kind == KIND_KEY_FRAME);
        } else {
            buffer.writeAacFrame(timeMs, 0, payload);
        }
    }

    @Override
    void playStreams(Vector<PlayRequest> requests) {
        JSONArray streams = new JSONArray();
        for (PlayRequest request : requests) {
            StreamBuffer buffer = getStreamByStreamId(request.streamId);
            // Unknown serial numbers are skipped; the Play command is sent even if no entry
            // remains.
            if (buffer == null) {
                continue;
            }
            // Each buffer is marked PLAY before the request goes out.
            buffer.setState(StreamBuffer.STATE.PLAY);
            try {
                streams.put(new JSONObject().put("stream", buffer.getStream()).put("sn", request.streamId)
                        .put("offset", request.offsetMs).put("duration", request.durationMs));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        sendCommand("Play", streams);
    }

    @Override
    void cancelStreams(Vector<Integer> streamIds) {
        sendCommand("Cancel", new JSONArray(streamIds));
        // The server is told first; then the shared handling in TcpConnection runs.
        super.cancelStreams(streamIds);
    }

    private void sendCommand(String name, JSONArray streams) {
        try {
            // Commands are sent as one text frame: {"command": name, "streams": [...]}.
            sendFrame(1, new JSONObject().put("command", name).put("streams", streams).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a masked client frame. */
    private void sendFrame(int opcode, byte[] payload) {
        // Room for the largest 14-byte header; the array is trimmed to the bytes written before
        // sending.
        ByteBuffer frame = ByteBuffer.allocate(14 + payload.length);
        // FIN is always set, so each command or pong goes out as a single frame.
        frame.put((byte) (0x80 | opcode));
        if (payload.length < 126) {
            // The mask bit is always set, as RFC 6455 requires of client frames. Example: a
            // 200-byte payload takes 126 plus a 2-byte length, then a 4-byte mask, for 208 bytes
            // in all.
            frame.put((byte) (0x80 | payload.length));
        } else if (payload.length < 65536) {
            frame.put((byte) (0x80 | 126)).putShort((short) payload.length);
        } else {
            frame.put((byte) (0x80 | 127)).putLong(payload.length);
        }
        byte[] mask = new byte[4];
        mRandom.nextBytes(mask);
        frame.put(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.put((byte) (payload[i] ^ mask[i % 4]));
        }
        send(Arrays.copyOf(frame.array(), frame.position()));
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        // Linear search by serial number over the renditions from the status command.
        for (StreamBuffer buffer : mStreams) {
            if (buffer.getStreamId() == streamId) {
                return buffer;
            }
        }
        return null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // Returns the live list, not a copy.
        return mStreams;
    }
}
