package com.dorsara.libsldp;

final class C {
    // Steady mode treats a deviation below this many seconds as on time.
    static final double STEADY_MIN_DEVIATION = 0.03;
    // Buffer levels, in ms, below which a playing stream reports low and critical buffer.
    static final long LOW_BUFFER_MS = 500;
    static final long CRITICAL_BUFFER_MS = 100;

    private C() {}
}
