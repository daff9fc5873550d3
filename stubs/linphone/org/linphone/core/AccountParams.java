/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

public final class AccountParams {
    Address identity;
    boolean register;

    AccountParams() {}

    public void setIdentityAddress(Address address) { identity = address; }
    public void setServerAddress(Address address) {}
    public void setTransport(TransportType type) {}
    public void setRoutesAddresses(Address[] addresses) {}
    public void setOutboundProxyEnabled(boolean enabled) {}
    public void setRegisterEnabled(boolean enabled) { register = enabled; }
    public void setExpires(int seconds) {}
    public void setPushNotificationAllowed(boolean allowed) {}
}
