package com.selbevio.puremobile.bluetooth;

public final class DebounceGate {
    private static long windowMs = 2000L;
    private static long lastMarkMs;

    // True if mark() was called less than windowMs ago; a hit clears the mark.
    public final boolean tryConsume() {
        boolean debounced = false;

        // lastMarkMs starts at 0, so this returns false before any mark. Clearing it means only
        // the first call within 2000 ms returns true.
        if (System.currentTimeMillis() < lastMarkMs + windowMs) {
            debounced = true;
            lastMarkMs = 0L;
        }

        return debounced;
    }

    public final void mark() {
        lastMarkMs = System.currentTimeMillis();
    }

    public static DebounceGate instance;

    private DebounceGate() {
        instance = this;
    }

    static {
        new DebounceGate();
    }
}
