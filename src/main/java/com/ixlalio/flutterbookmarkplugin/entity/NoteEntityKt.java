package com.ixlalio.flutterbookmarkplugin.entity;

public final class NoteEntityKt {
    // The flag is kept in the last decimal digit: 1 when it is false, 0 when it is true.
    public static final long getRealMid(long mid, boolean flag) {
        return (mid * 10) + (!flag ? 1 : 0);
    }

    /**
     * Drops the flag digit, so 421 and 420 both give 42.
     */
    public static final long getWebMid(long realMid) {
        return realMid / 10;
    }
}
