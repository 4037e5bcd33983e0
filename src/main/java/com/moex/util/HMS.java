package com.moex.util;

/**
 * A time of day given as the number hhmmss.
 */
public final class HMS {

    private final int value;

    private HMS(int value) {
        this.value = value;
    }

    public static HMS valueOf(int hhmmss) {
        return new HMS(hhmmss);
    }

    /**
     * The time as hh:mm:ss.
     */
    @Override
    public String toString() {
        return String.format("%02d:%02d:%02d", value / 10000, value / 100 % 100, value % 100);
    }

}
