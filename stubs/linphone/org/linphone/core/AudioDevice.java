/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

public final class AudioDevice {
    public enum Type { Microphone, Earpiece, Speaker }

    private final Type type;

    AudioDevice(Type type) {
        this.type = type;
    }

    public Type getType() { return type; }
}
