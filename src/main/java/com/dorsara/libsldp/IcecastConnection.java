package com.dorsara.libsldp;

import android.media.MediaFormat;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/** An Icecast (or SHOUTcast) listener: GET the mount with ICY metadata; MP3 or ADTS AAC frames into
 * one audio StreamBuffer; metadata blocks to onIcyMeta. */
class IcecastConnection extends TcpConnection {
    private static final String TAG = "IcecastConnection";
    private static final int STREAM_ID = 1;
    private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private boolean mHeaderDone;
    private boolean mAac;
    private int mMetaInt;
    private int mAudioLeft;
    private final ByteArrayOutputStream mAudioBytes = new ByteArrayOutputStream();
    private StreamBuffer mAudio;
    private long mSamples;

    IcecastConnection(Config config) {
        super(config);
    }

    @Override
    void onConnected() {
        StringBuilder request = new StringBuilder()
                .append("GET /").append(mConfig.stream).append(" HTTP/1.0\r\n")
                .append("Host: ").append(mConfig.host).append(':').append(mConfig.port).append("\r\n")
                .append("User-Agent: ").append(ConnectionManager.INSTANCE.getUserAgent()).append("\r\n")
                .append("Icy-MetaData: 1\r\n");
        if (mConfig.user != null) {
            String credentials = mConfig.user + ":" + mConfig.pass;
            request.append("Authorization: Basic ").append(Base64.encodeToString(
                    credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append("\r\n");
        }
        request.append("\r\n");
        send(request.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    void onReceive(ByteBuffer data) {
        if (!mHeaderDone) {
            String head = readHttpHead(data);
            if (head == null) {
                return;
            }
            mHeaderDone = true;
            if (!onHeader(head)) {
                return;
            }
        }
        while (data.hasRemaining()) {
            if (mMetaInt > 0 && mAudioLeft == 0) {
                int length = (data.get(data.position()) & 0xff) * 16;
                if (data.remaining() < 1 + length) {
                    return;
                }
                data.get();
                byte[] meta = new byte[length];
                data.get(meta);
                if (length > 0 && meta[0] != 0) {
                    ConnectionManager.INSTANCE.onIcyMeta(connectionId_, meta);
                }
                mAudioLeft = mMetaInt;
                continue;
            }
            int n = mMetaInt > 0 ? Math.min(mAudioLeft, data.remaining()) : data.remaining();
            mAudioBytes.write(data.array(), data.arrayOffset() + data.position(), n);
            data.position(data.position() + n);
            mAudioLeft -= n;
        }
        readFrames();
    }

    /** Reads the response head; false if the server refused. */
    private boolean onHeader(String header) {
        String[] lines = header.split("\r\n");
        int code = httpStatus(header);
        Log.d(TAG, lines[0]);
        if (code != 200) {
            fail(code == 401 || code == 403 ? SldpPlayer.STATUS.AUTH_FAIL : SldpPlayer.STATUS.CONN_FAIL);
            return false;
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-type")) {
                mAac = value.toLowerCase(Locale.ROOT).contains("aac");
            } else if (name.equals("icy-metaint")) {
                mMetaInt = Integer.parseInt(value);
                mAudioLeft = mMetaInt;
            }
        }
        return true;
    }

    /** Cuts whole frames off the audio bytes, skipping to the next sync word where needed. */
    private void readFrames() {
        byte[] bytes = mAudioBytes.toByteArray();
        int pos = 0;
        while (bytes.length - pos >= 9) {
            int length = mAac ? adtsLength(bytes, pos) : mp3Length(bytes, pos);
            if (length <= 0) {
                pos++;
                continue;
            }
            if (bytes.length - pos < length) {
                break;
            }
            onFrame(bytes, pos, length);
            pos += length;
        }
        mAudioBytes.reset();
        mAudioBytes.write(bytes, pos, bytes.length - pos);
    }

    private static int adtsLength(byte[] b, int pos) {
        if ((b[pos] & 0xff) != 0xff || (b[pos + 1] & 0xf6) != 0xf0) {
            return 0;
        }
        int length = (b[pos + 3] & 0x03) << 11 | (b[pos + 4] & 0xff) << 3 | (b[pos + 5] & 0xe0) >> 5;
        return length > 7 ? length : 0;
    }

    private static int mp3Length(byte[] b, int pos) {
        if ((b[pos] & 0xff) != 0xff || (b[pos + 1] & 0xe0) != 0xe0 || (b[pos + 1] & 0x06) != 0x02) {
            return 0; // not an MPEG audio layer III frame
        }
        int version = (b[pos + 1] >> 3) & 3;
        int bitrateIndex = (b[pos + 2] >> 4) & 0x0f;
        int rateIndex = (b[pos + 2] >> 2) & 3;
        if (version == 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return 0;
        }
        int rate = StreamBuffer.mp3Rate(b, pos);
        int padding = (b[pos + 2] >> 1) & 1;
        return version == 3 ? 144_000 * MP3_KBPS_V1[bitrateIndex] / rate + padding
                : 72_000 * MP3_KBPS_V2[bitrateIndex] / rate + padding;
    }

    private void onFrame(byte[] bytes, int pos, int length) {
        if (mAudio == null) {
            mAudio = StreamBuffer.createAudioBuffer();
            mAudio.setConnectionId(connectionId_);
            mAudio.setStreamId(STREAM_ID);
            mAudio.setStream(mConfig.stream);
            int rate;
            if (mAac) {
                int profile = ((bytes[pos + 2] & 0xc0) >> 6) + 1;
                int rateIndex = (bytes[pos + 2] & 0x3c) >> 2;
                int channels = (bytes[pos + 2] & 0x01) << 2 | (bytes[pos + 3] & 0xc0) >> 6;
                byte[] config = {(byte) (profile << 3 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | channels << 3)};
                mAudio.setCodecData(CodecData.parseSeqHeader(MediaFormat.MIMETYPE_AUDIO_AAC, config));
                rate = mAudio.getCodecData().getSampleRate();
            } else {
                rate = StreamBuffer.mp3Rate(bytes, pos);
            }
            mAudio.setTimescale(rate);
            mAudio.setState(StreamBuffer.STATE.PLAY);
            onStreamInfoReceived();
        }
        if (mAac) {
            int headerLength = (bytes[pos + 1] & 0x01) == 1 ? 7 : 9;
            byte[] frame = new byte[length - headerLength];
            System.arraycopy(bytes, pos + headerLength, frame, 0, frame.length);
            mAudio.writeAacFrame(mSamples, 0, frame);
            mSamples += 1024;
        } else {
            byte[] frame = new byte[length];
            System.arraycopy(bytes, pos, frame, 0, length);
            mAudio.writeMp3Frame(mSamples, 0, frame);
            mSamples += ((bytes[pos + 1] >> 3) & 3) == 3 ? 1152 : 576;
        }
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        return mAudio != null && mAudio.getStreamId() == streamId ? mAudio : null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        Collection<StreamBuffer> list = new ArrayList<>();
        if (mAudio != null) {
            list.add(mAudio);
        }
        return list;
    }
}
