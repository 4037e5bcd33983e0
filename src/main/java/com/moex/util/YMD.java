package com.moex.util;

/**
 * A date given as the number yyyymmdd.
 */
public final class YMD {

    private final int value;

    private YMD(int value) {
        this.value = value;
    }

    public static YMD valueOf(int yyyymmdd) {
        return new YMD(yyyymmdd);
    }

    /**
     * The date as yyyy-mm-dd.
     */
    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d", value / 10000, value / 100 % 100, value % 100);
    }

}
