package com.welranix.piano.common;

/**
 * Holds the MAC address of the connected piano.
 */
public class MacManager {
    private static final MacManager sSelf = new MacManager();
    /**
     * volatile so that a MAC set on one thread is seen by reads on others.
     */
    private volatile String mMac;

    public static MacManager self() {
        return sSelf;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public String getMac() {
        return mMac;
    }
}
