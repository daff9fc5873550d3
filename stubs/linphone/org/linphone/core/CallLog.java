/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

/** What one side keeps of an ended call. */
public final class CallLog {
    private final Call.Dir dir;
    private final Call.Status status;
    private final long startDate;
    private final String callId;
    private final Address remote;

    CallLog(Call call, Call.Status status) {
        dir = call.dir;
        this.status = status;
        startDate = call.startDate;
        callId = call.callId;
        remote = call.remote;
    }

    public Call.Dir getDir() { return dir; }
    public Call.Status getStatus() { return status; }
    /** Seconds since the epoch. */
    public long getStartDate() { return startDate; }
    public String getCallId() { return callId; }
    public Address getRemoteAddress() { return remote; }
}
