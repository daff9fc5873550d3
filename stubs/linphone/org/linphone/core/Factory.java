/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

import android.content.Context;

public final class Factory {
    private static final Factory INSTANCE = new Factory();

    private Factory() {}

    public static Factory instance() { return INSTANCE; }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    public AuthInfo createAuthInfo(String username, String userid, String password, String ha1,
                                   String realm, String domain, String algorithm) {
        return new AuthInfo(username, password);
    }

    /** sip:user@host:port;params or sip:host:port;params; null for anything else. */
    public Address createAddress(String text) {
        return Address.parse(text);
    }
}
