/*
 * Linear scans of an argument array by runtime type; getFirst and indexOfFirst are built on
 * indexOfFrom.
 */
package com.seltatra.commons.utils;

/** Finds arguments of a binder call by type; indexes are -1 when absent. */
public class ArgsUtils {
    public static Object getFirst(Object[] args, Class<?> type) {
        int i = indexOfFirst(args, type);
        return i < 0 ? null : args[i];
    }

    public static int indexOfFirst(Object[] args, Class<?> type) {
        return indexOfFrom(args, type, 0);
    }

    /**
     * A start at or past the end returns -1 without scanning.
     */
    public static int indexOfFrom(Object[] args, Class<?> type, int start) {
        for (int i = start; i < args.length; i++) {
            // isInstance is false for null, so null arguments never match, while subclasses and
            // implementers of type do.
            if (type.isInstance(args[i])) return i;
        }
        return -1;
    }

    public static int indexOfLast(Object[] args, Class<?> type) {
        for (int i = args.length - 1; i >= 0; i--) {
            if (type.isInstance(args[i])) return i;
        }
        return -1;
    }
}
