/*
 * Fills each slot with its own index: count 3 gives {0, 1, 2}; negative counts throw.
 */
package unnamed;

public final class EnumOrdinals {
    private EnumOrdinals() {
    }

    // The ordinals 0 to count - 1.
    public static int[] values(int count) {
        int[] ordinals = new int[count];
        for (int i = 0; i < count; i++) {
            ordinals[i] = i;
        }
        return ordinals;
    }
}
