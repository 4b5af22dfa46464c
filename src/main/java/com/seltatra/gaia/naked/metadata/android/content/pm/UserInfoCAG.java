/*
 * Looks up the hidden UserInfo constructor that takes an id, a name and flags, so callers can
 * build user records by reflection.
 */
package com.seltatra.gaia.naked.metadata.android.content.pm;

import android.content.pm.UserInfo;

import java.lang.reflect.Constructor;

/** Reflection handles of the hidden android.content.pm.UserInfo. */
public class UserInfoCAG {
    public static class G {
        /** UserInfo(int id, String name, int flags). */
        public static Constructor<UserInfo> ctor() throws NoSuchMethodException {
            // Throws NoSuchMethodException if no public constructor has these parameter types.
            return UserInfo.class.getConstructor(int.class, String.class, int.class);
        }
    }
}
