package com.dorsara.libsldp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.media.MediaFormat;
import android.media.MediaSync;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The host's part of running the player under Robolectric: decoders, frame clock, media. */
public final class Host {
    /** Every toast shown while runUntil ran the main looper, in order. */
    public static final List<String> TOASTS = new CopyOnWriteArrayList<>();
    /** Video decoder inputs that did not begin with a start code (length-prefixed NAL units). */
    public static final AtomicInteger LENGTH_PREFIXED = new AtomicInteger();

    private Host() {
    }

    /** A SurfaceView whose holder has a real Surface, as a device's has once it is created. */
    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
            private final Surface mSurface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return mSurface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return mHolder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return mHolder;
        }
    }

    /**
     * MediaSync as on a device: the framework starts its audio thread before it waits for it, so
     * under Robolectric's quick threads the thread's notify can come first and the wait never ends.
     */
    @Implements(MediaSync.class)
    public static class HostMediaSync {
        @RealObject
        private MediaSync mReal;

        @Implementation
        protected void createAudioThread() throws ReflectiveOperationException {
            Field lock = MediaSync.class.getDeclaredField("mAudioLock");
            lock.setAccessible(true);
            synchronized (lock.get(mReal)) {
                Shadow.directlyOn(mReal, MediaSync.class, "createAudioThread");
            }
        }
    }

    private static int sWidth;
    private static int sHeight;

    /** EGL that knows the size of the window surfaces: that of the last surface created. */
    @Implements(EGL14.class)
    public static class HostEGL extends ShadowEGL14 {
        @Implementation
        protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute,
                                                 int[] value, int offset) {
            value[offset] = attribute == EGL14.EGL_WIDTH ? sWidth : attribute == EGL14.EGL_HEIGHT ? sHeight : 0;
            return true;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            sDrawn = false;
            return true;
        }
    }

    /** A drawn back buffer, as GL's: a swap leaves it undefined, which the host takes as black. */
    private static volatile boolean sDrawn;

    /** GLES whose draw fills the back buffer with white, and whose glReadPixels reads it. */
    @Implements(GLES20.class)
    public static class HostGLES20 extends ShadowGLES20 {
        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            sDrawn = true;
        }

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type,
                                           Buffer pixels) {
            while (sDrawn && pixels.hasRemaining()) {
                ((ByteBuffer) pixels).put((byte) 0xff);
            }
        }
    }

    /** What the device does when a SurfaceView's surface is ready. */
    public static void createSurface(SurfaceView view, int width, int height) {
        sWidth = width;
        sHeight = height;
        ShadowSurfaceView.FakeSurfaceHolder holder = ((HostSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    /** An ffmpeg process with the given arguments; the caller destroys it. */
    public static Process ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).inheritIO().start();
    }

    /** ffmpeg's live test pattern (640x360, H.264) with a tone (AAC), paced in real time. */
    public static final String[] LIVE_SOURCE = {"-re", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=25",
            "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-c:v", "libx264", "-preset", "ultrafast",
            "-tune", "zerolatency", "-g", "25", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "64k"};

    /** Decoders that pass video through (AVC with adaptive playback) and give a frame of silence
     * for each audio frame. */
    public static void setUp() {
        TOASTS.clear();
        LENGTH_PREFIXED.set(0);
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
                if (in.remaining() < 4 || in.duplicate().order(ByteOrder.BIG_ENDIAN).getInt() != 1) {
                    LENGTH_PREFIXED.incrementAndGet();
                }
                out.put(in);
            }));
        }
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        avc.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback, true);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(false).setColorFormats(new int[]{0x7f420888})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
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
            vsync();
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            while (!looper.isIdle()) {
                looper.runOneTask();
                noteToast();
            }
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return done.getAsBoolean();
    }

    /**
     * A vsync for every Choreographer. Robolectric keeps one next-vsync time for all of them, so
     * the first display receiver takes each vsync and the players' animator threads would get none.
     */
    private static void vsync() {
        try {
            Field field = ShadowPausedSystemClock.class.getDeclaredField("staticListeners");
            field.setAccessible(true);
            Method next = ShadowChoreographer.class.getDeclaredMethod("setNextVsyncTimeNanos", long.class);
            next.setAccessible(true);
            List<?> listeners;
            synchronized (ShadowPausedSystemClock.class) {
                listeners = new ArrayList<>((List<?>) field.get(null));
            }
            for (Object listener : listeners) {
                next.invoke(null, 1L);
                Method advanced = listener.getClass().getDeclaredMethod("onClockAdvanced", Duration.class);
                advanced.setAccessible(true);
                advanced.invoke(listener, Duration.ZERO);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the latest toast to TOASTS if it is new. */
    public static void noteToast() {
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && (TOASTS.isEmpty() || !toast.equals(TOASTS.get(TOASTS.size() - 1)))) {
            TOASTS.add(toast);
        }
    }
}
