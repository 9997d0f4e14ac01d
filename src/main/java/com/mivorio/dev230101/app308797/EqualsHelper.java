package com.mivorio.dev230101.app308797;

/**
 * Null-safe equality test.
 */
public final class EqualsHelper {
    private EqualsHelper() {
    }

    /**
     * True when both are null, or when a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
