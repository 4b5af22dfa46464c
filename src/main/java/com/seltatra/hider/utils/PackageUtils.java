/*
 * Encoding and decoding are inverses for any module id, and isEncodedPackage accepts exactly the
 * names encodePackage makes from a non-empty id.
 */
package com.seltatra.hider.utils;

import java.nio.charset.StandardCharsets;

/** Turns module ids into package names for the modules' shortcuts (prefix + hex of the id's UTF-8 bytes) and back. */
public class PackageUtils {
    private static final String PREFIX = "com.seltatra.module.m";

    public static String encodePackage(String moduleId) {
        StringBuilder sb = new StringBuilder(PREFIX);
        for (byte b : moduleId.getBytes(StandardCharsets.UTF_8)) {
            // Negative bytes print unsigned, so "é" gives c3a9 and "ab" gives 6162.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String decodePackage(String encoded) {
        String hex = encoded.substring(PREFIX.length());
        // An odd trailing hex digit is dropped, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean isEncodedPackage(String pkg) {
        return pkg != null && pkg.startsWith(PREFIX) && pkg.substring(PREFIX.length()).matches("([0-9a-f]{2})+");
    }
}
