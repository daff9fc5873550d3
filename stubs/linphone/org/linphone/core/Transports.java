/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

public final class Transports {
    Transports() {}

    public void setUdpPort(int port) {}
    public void setTcpPort(int port) {}
    public void setTlsPort(int port) {}
}
