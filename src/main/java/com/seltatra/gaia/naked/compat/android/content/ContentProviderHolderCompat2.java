/*
 * Reads and writes the info and provider fields of a ContentProviderHolder passed as a plain
 * Object, so callers need not see the hidden type.
 */
package com.seltatra.gaia.naked.compat.android.content;

import android.app.ContentProviderHolder;
import android.content.IContentProvider;
import android.content.pm.ProviderInfo;
import android.os.IInterface;

import java.lang.reflect.Field;

/** Access to the hidden fields of android.app.ContentProviderHolder (passed as Object). */
public class ContentProviderHolderCompat2 {
    public static class Util {
        public static ProviderInfo getInfo(Object holder) {
            // Throws ClassCastException if holder is not a ContentProviderHolder.
            return ((ContentProviderHolder) holder).info;
        }

        /** info is final in the framework, so it is written by reflection. */
        public static void setInfo(Object holder, ProviderInfo info) throws ReflectiveOperationException {
            // getField finds only public fields, including inherited ones; setAccessible then lets
            // set write the final field.
            Field f = ContentProviderHolder.class.getField("info");
            f.setAccessible(true);
            f.set(holder, info);
        }

        public static IInterface getProvider(Object holder) {
            return ((ContentProviderHolder) holder).provider;
        }

        /**
         * Throws ClassCastException if provider is not an IContentProvider.
         */
        public static void setProvider(Object holder, IInterface provider) {
            ((ContentProviderHolder) holder).provider = (IContentProvider) provider;
        }
    }
}
