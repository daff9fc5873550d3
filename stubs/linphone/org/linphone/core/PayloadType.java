/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

public final class PayloadType {
    private final String mimeType;

    PayloadType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() { return mimeType; }

    public int enable(boolean value) { return 0; }
}
