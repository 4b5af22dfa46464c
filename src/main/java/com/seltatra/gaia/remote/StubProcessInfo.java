/*
 * Plain record pairing a stub process slot with the guest package, process name and user it hosts.
 */
package com.seltatra.gaia.remote;

/** A stub process of the host app (slot vpid, -1 when none is free) and the guest process it runs. */
public class StubProcessInfo {
    public int vpid;
    public String spacePkgName;
    public String packageName;
    public String processName;
    public int userId;
    /**
     * Starts at -1, which the constructor does not change.
     */
    public int pid = -1;

    public StubProcessInfo(int vpid, String spacePkgName, String packageName, String processName, int userId) {
        this.vpid = vpid;
        this.spacePkgName = spacePkgName;
        this.packageName = packageName;
        this.processName = processName;
        this.userId = userId;
    }
}
