/*
 * Static helpers that compare values with nulls allowed and fold several values into one hash
 * code.
 */
package com.raldaro.adk.util;

/**
 * A collection of helper methods for dealing with POJOs
 * 
 */
public final class ObjectUtil {
    public static final int HASH_CODE_MULTIPLIER = 31;

    /**
     * Same reference, including two nulls, is equal; a null first argument against anything else
     * is false.
     */
    public static boolean equal(Object first, Object second) {
        return (first == second) || ((first != null) && (first.equals(second)));
    }

    public static boolean equal(Object... objects) {
        assert objects != null : "objects is a required parameter";
        assert objects.length != 0 : "objects cannot be empty";
        assert (objects.length % 2) == 0 : "objects must be a multiple of 2 in length";

        // Arguments are checked in pairs (0,1), (2,3), and so on, stopping at the first unequal
        // pair.
        for (int oi = 0; oi < objects.length; oi += 2) {
            Object first = objects[oi];
            Object second = objects[oi + 1];
            if (!equal(first, second)) {
                return false;
            }
        }
        return true;
    }

    public static int hashCode(Object... objects) {
        assert objects != null : "objects is a required parameter";
        assert objects.length > 0 : "objects cannot be zero length";

        int hashCode = objects[0] == null ? 0 : objects[0].hashCode();
        for (int oi = 1; oi < objects.length; oi++) {
            // Seeded with the first hash, nulls as 0: hashes 2 and 3 give 31*2+3 = 65.
            hashCode = HASH_CODE_MULTIPLIER * hashCode
                    + (objects[oi] == null ? 0 : objects[oi].hashCode());
        }
        return hashCode;
    }
}
