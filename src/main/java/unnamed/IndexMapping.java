/*
 * Fills, once at class load, a table that maps each ordinal to a branch number from 1 to 9.
 * Ordinal 6 gets branch 3 and ordinals 2..5 get branches 4..7, so branch order differs from
 * ordinal order. Slots that are never assigned stay 0.
 */
package unnamed;

public abstract class IndexMapping {
    // Switch table: branch number for each ordinal.
    public static final int[] indexMap;

    static {
        // Sized from the values array, so every ordinal has a slot.
        int[] map = new int[EnumOrdinals.values(9).length];
        try {
            // Each store swallows NoSuchFieldError, so one failing store does not stop the rest.
            map[0] = 1;
        } catch (NoSuchFieldError e9) {
        }
        try {
            map[1] = 2;
        } catch (NoSuchFieldError e8) {
        }
        try {
            map[6] = 3;
        } catch (NoSuchFieldError e7) {
        }
        try {
            map[2] = 4;
        } catch (NoSuchFieldError e6) {
        }
        try {
            map[3] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            map[4] = 6;
        } catch (NoSuchFieldError e4) {
        }
        try {
            map[5] = 7;
        } catch (NoSuchFieldError e3) {
        }
        try {
            map[7] = 8;
        } catch (NoSuchFieldError e2) {
        }
        try {
            map[8] = 9;
        } catch (NoSuchFieldError e) {
        }
        indexMap = map;
    }
}
