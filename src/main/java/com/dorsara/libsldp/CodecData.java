package com.dorsara.libsldp;

import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Codec configuration of a stream: mime type, the csd buffers a decoder is configured with, and
 * the picture size or audio format read from them. */
class CodecData {
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    private final String mMimeType;
    private final List<byte[]> mCsd = new ArrayList<>();
    private int mWidth;
    private int mHeight;
    private int mSampleRate;
    private int mChannels;
    private int mNalLengthSize;

    private CodecData(String mimeType) {
        mMimeType = mimeType;
    }

    /** Parses an AVC decoder configuration record or an AAC AudioSpecificConfig; null if it is
     * neither or is damaged. */
    static CodecData parseSeqHeader(String mimeType, byte[] header) {
        try {
            if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType)) {
                CodecData data = new CodecData(mimeType);
                data.mNalLengthSize = (header[4] & 3) + 1;
                int pos = 5;
                int spsCount = header[pos++] & 0x1f;
                byte[] sps = null;
                for (int i = 0; i < spsCount; i++) {
                    int len = ((header[pos] & 0xff) << 8) | (header[pos + 1] & 0xff);
                    byte[] nal = slice(header, pos + 2, len);
                    pos += 2 + len;
                    if (sps == null) {
                        sps = nal;
                    }
                }
                int ppsCount = header[pos++] & 0xff;
                ByteArrayOutputStream pps = new ByteArrayOutputStream();
                for (int i = 0; i < ppsCount; i++) {
                    int len = ((header[pos] & 0xff) << 8) | (header[pos + 1] & 0xff);
                    pps.write(START_CODE);
                    pps.write(header, pos + 2, len);
                    pos += 2 + len;
                }
                if (sps == null || ppsCount == 0) {
                    return null;
                }
                data.mCsd.add(withStartCode(sps));
                data.mCsd.add(pps.toByteArray());
                data.readAvcSize(sps);
                return data;
            }
            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mimeType)) {
                if (header.length < 2) {
                    return null;
                }
                int rateIndex = ((header[0] & 0x07) << 1) | ((header[1] & 0x80) >> 7);
                int channels = (header[1] >> 3) & 0x0f;
                if (rateIndex >= AAC_RATES.length || channels == 0) {
                    return null;
                }
                CodecData data = newAudio(mimeType, AAC_RATES[rateIndex], channels);
                data.mCsd.add(header.clone());
                return data;
            }
        } catch (RuntimeException | java.io.IOException e) {
            return null;
        }
        return null;
    }

    static CodecData newHevc(byte[] vps, byte[] sps, byte[] pps) {
        CodecData data = new CodecData(MediaFormat.MIMETYPE_VIDEO_HEVC);
        ByteArrayOutputStream csd = new ByteArrayOutputStream();
        for (byte[] nal : new byte[][]{vps, sps, pps}) {
            if (nal != null) {
                csd.write(START_CODE, 0, START_CODE.length);
                csd.write(nal, 0, nal.length);
            }
        }
        data.mCsd.add(csd.toByteArray());
        if (sps != null) {
            try {
                data.readHevcSize(sps);
            } catch (RuntimeException ignored) {
                // size stays unknown
            }
        }
        return data;
    }

    static CodecData newAudio(String mimeType, int sampleRate, int channels) {
        CodecData data = new CodecData(mimeType);
        data.mSampleRate = sampleRate;
        data.mChannels = channels;
        return data;
    }

    String getMimeType() {
        return mMimeType;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    int getSampleRate() {
        return mSampleRate;
    }

    int getChannels() {
        return mChannels;
    }

    List<byte[]> getCsd() {
        return mCsd;
    }

    /** An AVC frame in the form of the configuration record (each NAL unit behind its length), as
     * RTMP and SLDP carry it, in the start-code form that a decoder takes. */
    byte[] toStartCodes(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(frame.length + 16);
        for (int pos = 0; pos + mNalLengthSize <= frame.length; ) {
            int len = 0;
            for (int i = 0; i < mNalLengthSize; i++) {
                len = len << 8 | (frame[pos++] & 0xff);
            }
            out.write(START_CODE, 0, START_CODE.length);
            out.write(frame, pos, len);
            pos += len;
        }
        return out.toByteArray();
    }

    MediaFormat createFormat() {
        MediaFormat format = mMimeType.startsWith("video/")
                ? MediaFormat.createVideoFormat(mMimeType, mWidth, mHeight)
                : MediaFormat.createAudioFormat(mMimeType, mSampleRate, mChannels);
        for (int i = 0; i < mCsd.size(); i++) {
            format.setByteBuffer("csd-" + i, ByteBuffer.wrap(mCsd.get(i)));
        }
        return format;
    }

    private static byte[] slice(byte[] src, int from, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, from, out, 0, len);
        return out;
    }

    private static byte[] withStartCode(byte[] nal) {
        byte[] out = new byte[nal.length + 4];
        System.arraycopy(START_CODE, 0, out, 0, 4);
        System.arraycopy(nal, 0, out, 4, nal.length);
        return out;
    }

    private void readAvcSize(byte[] sps) {
        BitReader r = new BitReader(sps, 1);
        int profile = r.bits(8);
        r.bits(16); // constraint flags, level
        r.ue(); // seq_parameter_set_id
        int chroma = 1;
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                || profile == 83 || profile == 86 || profile == 118 || profile == 128
                || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
            chroma = r.ue();
            if (chroma == 3) {
                r.bits(1);
            }
            r.ue();
            r.ue();
            r.bits(1);
            if (r.bits(1) == 1) {
                for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
                    if (r.bits(1) == 1) {
                        int last = 8, next = 8;
                        for (int j = 0; j < (i < 6 ? 16 : 64); j++) {
                            if (next != 0) {
                                next = (last + r.se() + 256) % 256;
                            }
                            last = next == 0 ? last : next;
                        }
                    }
                }
            }
        }
        r.ue(); // log2_max_frame_num_minus4
        int pocType = r.ue();
        if (pocType == 0) {
            r.ue();
        } else if (pocType == 1) {
            r.bits(1);
            r.se();
            r.se();
            int n = r.ue();
            for (int i = 0; i < n; i++) {
                r.se();
            }
        }
        r.ue(); // max_num_ref_frames
        r.bits(1);
        int widthMbs = r.ue() + 1;
        int heightMaps = r.ue() + 1;
        int frameMbsOnly = r.bits(1);
        if (frameMbsOnly == 0) {
            r.bits(1);
        }
        r.bits(1);
        int left = 0, right = 0, top = 0, bottom = 0;
        if (r.bits(1) == 1) {
            left = r.ue();
            right = r.ue();
            top = r.ue();
            bottom = r.ue();
        }
        int cropX = chroma == 0 || chroma == 3 ? 1 : 2;
        int cropY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
        mWidth = widthMbs * 16 - cropX * (left + right);
        mHeight = (2 - frameMbsOnly) * heightMaps * 16 - cropY * (top + bottom);
    }

    private void readHevcSize(byte[] sps) {
        BitReader r = new BitReader(sps, 2);
        r.bits(4);
        int maxSubLayers = r.bits(3);
        r.bits(1);
        r.skip(96); // general profile, tier and level
        boolean[] profilePresent = new boolean[maxSubLayers];
        boolean[] levelPresent = new boolean[maxSubLayers];
        for (int i = 0; i < maxSubLayers; i++) {
            profilePresent[i] = r.bits(1) == 1;
            levelPresent[i] = r.bits(1) == 1;
        }
        if (maxSubLayers > 0) {
            r.skip(2 * (8 - maxSubLayers));
        }
        for (int i = 0; i < maxSubLayers; i++) {
            r.skip((profilePresent[i] ? 88 : 0) + (levelPresent[i] ? 8 : 0));
        }
        r.ue(); // sps_seq_parameter_set_id
        int chroma = r.ue();
        if (chroma == 3) {
            r.bits(1);
        }
        int width = r.ue();
        int height = r.ue();
        if (r.bits(1) == 1) {
            int subWidth = chroma == 1 || chroma == 2 ? 2 : 1;
            int subHeight = chroma == 1 ? 2 : 1;
            width -= subWidth * (r.ue() + r.ue());
            height -= subHeight * (r.ue() + r.ue());
        }
        mWidth = width;
        mHeight = height;
    }

    /** Reads an RBSP bit by bit, dropping emulation prevention bytes. */
    private static final class BitReader {
        private final byte[] mData;
        private int mPos;
        private int mBit;
        private int mZeros;

        BitReader(byte[] nal, int headerBytes) {
            ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
            for (int i = headerBytes; i < nal.length; i++) {
                if (mZeros >= 2 && nal[i] == 3) {
                    mZeros = 0;
                    continue;
                }
                mZeros = nal[i] == 0 ? mZeros + 1 : 0;
                rbsp.write(nal[i]);
            }
            mData = rbsp.toByteArray();
        }

        int bits(int n) {
            int value = 0;
            for (int i = 0; i < n; i++) {
                if (mPos >= mData.length) {
                    throw new IndexOutOfBoundsException("end of SPS");
                }
                value = (value << 1) | ((mData[mPos] >> (7 - mBit)) & 1);
                if (++mBit == 8) {
                    mBit = 0;
                    mPos++;
                }
            }
            return value;
        }

        void skip(int n) {
            for (int i = 0; i < n; i++) {
                bits(1);
            }
        }

        int ue() {
            int zeros = 0;
            while (bits(1) == 0) {
                zeros++;
            }
            return (1 << zeros) - 1 + bits(zeros);
        }

        int se() {
            int v = ue();
            return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
        }
    }
}
