package unnamed;

public final class MathUtil {
    private MathUtil() {
    }

    // Holds the value between min and max.
    public static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A NaN value passes through as NaN, since Math.min and max return NaN.
     */
    public static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
