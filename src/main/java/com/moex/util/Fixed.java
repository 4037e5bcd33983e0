package com.moex.util;

import java.math.BigDecimal;

/**
 * A decimal number kept as a long value with scale digits after the point: 1250 with scale 2 is
 * 12.50.
 */
public final class Fixed {

    private final long value;
    private final int scale;

    public Fixed(long value, int scale) {
        this.value = value;
        this.scale = scale;
    }

    public static Fixed valueOf(long value, int scale) {
        return new Fixed(value, scale);
    }

    public static Fixed of(BigDecimal decimal) {
        return new Fixed(decimal.unscaledValue().longValue(), decimal.scale());
    }

    /**
     * Reads decimal text such as "0012.50" (value 1250, scale 2).
     */
    public static Fixed parse(String text) {
        return of(new BigDecimal(text));
    }

    /**
     * 10 to the power n.
     */
    public static long factor(int n) {
        long result = 1;
        while (n-- > 0) result *= 10;
        return result;
    }

    public long value() {
        return value;
    }

    public int scale() {
        return scale;
    }

    public boolean isNegative() {
        return value < 0;
    }

    /**
     * Plain decimal text with scale digits after the point, such as "12.50".
     */
    @Override
    public String toString() {
        return BigDecimal.valueOf(value, scale).toPlainString();
    }

}
