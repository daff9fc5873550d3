/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

/** Listener with empty defaults; Core posts every callback on the main looper. */
public class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
    public void onCallLogUpdated(Core core, CallLog callLog) {}
    public void onDtmfReceived(Core core, Call call, int dtmf) {}
}
