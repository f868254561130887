package com.dorsara.libsldp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamBufferTest {

    @Test
    public void keepsFramesOnlyWhilePlayingAndGivesTheirTimes() {
        StreamBuffer video = StreamBuffer.createVideoBuffer();
        video.setTimescale(90000);
        video.writeAvcFrame(0, 0, new byte[]{1}, true);
        assertNull(video.peek());

        video.setState(StreamBuffer.STATE.PLAY);
        video.writeAvcFrame(9000, 0, new byte[]{1}, true);
        video.writeAvcFrame(18000, 9000, new byte[]{2}, false);
        assertEquals(100_000, video.startTs().ptsUs());
        assertEquals(0, video.startTs().dtsMs());
        assertEquals(100, video.endTs().dtsMs());
        assertEquals(1, video.read().data[0]);
        assertEquals(2, video.read().data[0]);
        assertNull(video.read());
        assertEquals(100, video.startTs().dtsMs());

        video.stop();
        assertEquals(StreamBuffer.STATE.STOP, video.getState());
        video.writeAvcFrame(27000, 18000, new byte[]{3}, false);
        assertNull(video.peek());
    }

    @Test
    public void steadyDeviationFollowsTheWallClockReference() {
        StreamBuffer buffer = StreamBuffer.createVideoBuffer();
        assertEquals(0.0, buffer.getDeviationForPlayTime(5_000_000), 0.0);
        buffer.setSteadyReference(System.currentTimeMillis() - 1000, 0);
        buffer.setSteadyDelayMs(500);
        // live a second ago, due half a second after live: half a second late
        assertEquals(-0.5, buffer.getDeviationForPlayTime(0), 0.05);
        assertEquals(1.5, buffer.getDeviationForPlayTime(2_000_000), 0.05);
    }

    @Test
    public void probeWindowClosesAfterItsDurationOrWhenTheStreamEnds() {
        StreamBuffer buffer = StreamBuffer.createVideoBuffer();
        buffer.setState(StreamBuffer.STATE.PLAY);
        buffer.metrics().startProbe(1000);
        buffer.writeAvcFrame(0, 0, new byte[100], true);
        buffer.writeAvcFrame(500, 500, new byte[100], false);
        assertFalse(buffer.metrics().isProbeDone());
        buffer.writeAvcFrame(1000, 1000, new byte[100], false);
        assertTrue(buffer.metrics().isProbeDone());
        buffer.metrics().onGetProbeResults();
        assertEquals(300, buffer.metrics().bytesProbe);
        assertTrue(buffer.metrics().canStartProbe());

        buffer.metrics().startProbe(1000);
        buffer.writeAvcFrame(1500, 1500, new byte[100], false);
        buffer.stop();
        assertTrue(buffer.metrics().isProbeDone());
    }

    @Test
    public void mp3FramesGiveTheirOwnFormat() {
        StreamBuffer audio = StreamBuffer.createAudioBuffer();
        audio.setState(StreamBuffer.STATE.PLAY);
        // MPEG-1 layer III, 128 kbit/s, 44100 Hz, joint stereo
        audio.writeMp3Frame(0, 0, new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64, 0, 0});
        assertEquals(MediaFormat.MIMETYPE_AUDIO_MPEG, audio.getMimeType());
        assertEquals(44100, audio.getCodecData().getSampleRate());
        assertEquals(2, audio.getCodecData().getChannels());
        assertTrue(audio.peek() != null);
    }
}
