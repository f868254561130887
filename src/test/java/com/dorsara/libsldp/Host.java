package com.dorsara.libsldp;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part of running the player under Robolectric: decoders, frame clock, media. */
public final class Host {
    private Host() {
    }

    /** Decoders that pass video through and give a frame of silence for each audio frame. */
    public static void setUp() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                    (in, out) -> out.put(in)));
        }
        addAudioDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, 1024 * 4);
        addAudioDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, 1152 * 4);
    }

    private static void addAudioDecoder(String mime, int pcmBytes) {
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 16, pcmBytes,
                (in, out) -> {
                    in.position(in.limit());
                    out.put(new byte[pcmBytes]);
                }));
    }

    /** Moves the fake clock with real time and runs the main looper until done, at most ms. */
    public static boolean runUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) {
                return true;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return done.getAsBoolean();
    }

    /** A test pattern with a tone, made by ffmpeg under target/media; args give size and format. */
    public static File media(String name, String... args) throws Exception {
        File file = new File("target/media", name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error",
                    "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25", "-f", "lavfi", "-i",
                    "sine=frequency=440:sample_rate=44100", "-t", "2", "-c:v", "libx264", "-g", "25",
                    "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "64k"));
            cmd.addAll(Arrays.asList(args));
            cmd.add(file.getPath());
            if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed for " + name);
            }
        }
        return file;
    }
}
