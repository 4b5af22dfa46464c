/*
 * Names the companion provider's authority and matches a given authority against it exactly; null
 * never matches.
 */
package com.seltatra.gaia.server;

/** The authority of the host's 32/64-bit companion provider; guests' calls to it pass the hooks unchanged. */
public class Gaia32bit64bitProvider {
    public static final String AUTHORITY = "com.seltatra.hider.gaia32bit64bit";

    public static boolean isAuthority(String authority) {
        return AUTHORITY.equals(authority);
    }
}
