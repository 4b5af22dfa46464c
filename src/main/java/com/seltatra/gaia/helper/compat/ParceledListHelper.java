/*
 * Lets binder hooks tell which methods return a ParceledListSlice, and wraps a plain list of
 * parcelables in one to return from them.
 */
package com.seltatra.gaia.helper.compat;

import android.content.pm.ParceledListSlice;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.List;

/** Lists returned by binder methods that declare a ParceledListSlice result. */
public class ParceledListHelper {
    public static boolean returnsParceledList(Method method) {
        // Exact class match, so a subclass return type does not count.
        return method.getReturnType() == ParceledListSlice.class;
    }

    public static <T extends Parcelable> Object toParceledList(List<T> list) {
        return new ParceledListSlice<>(list);
    }
}
