/*
 * One static float helper. For example, lerp(10, 2, 0.5, 2) = (10 - 2) * 0.5 + 2 = 6.
 */
package app.util;

/**
 * Float helpers of the drawables.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /** (a - b) * t + c: with b = c it moves from c towards a as t goes from 0 to 1. */
    public static float lerp(float a, float b, float t, float c) {
        return (a - b) * t + c;
    }
}
