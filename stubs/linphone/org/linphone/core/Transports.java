/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

public final class Transports {
    int udp = 5060;
    int tcp = 5060;
    int tls = 5061;

    Transports() {}

    public void setUdpPort(int port) { udp = port; }
    public void setTcpPort(int port) { tcp = port; }
    public void setTlsPort(int port) { tls = port; }
}
