/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

import java.util.UUID;

/** One side of a call between two Cores; state changes reach the listeners on the main looper. */
public final class Call {
    public enum State { Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging,
        Connected, StreamsRunning, End, Error, Released }

    public enum Dir { Outgoing, Incoming }

    public enum Status { Success, Aborted, Missed, Declined }

    final Core core;
    final Dir dir;
    final Address remote;
    final String callId = UUID.randomUUID().toString();
    final long startDate = System.currentTimeMillis() / 1000L;
    Call peer;
    private State state = State.Idle;
    private boolean answered;
    private boolean ended;
    private Reason reason;

    Call(Core core, Dir dir, Address remote) {
        this.core = core;
        this.dir = dir;
        this.remote = remote;
    }

    public Address getRemoteAddress() { return remote; }
    public State getState() { return state; }
    /** The reason the other side gave when it declined, or null. */
    public Reason getReason() { return reason; }
    public void setOutputAudioDevice(AudioDevice device) {}

    public int acceptWithParams(CallParams params) {
        if (dir != Dir.Incoming || answered || ended) return -1;
        answered = true;
        peer.answered = true;
        for (Call side : new Call[] {peer, this}) {
            side.post(State.Connected);
            side.post(State.StreamsRunning);
        }
        return 0;
    }

    public int decline(Reason why) {
        if (dir != Dir.Incoming || answered || ended) return -1;
        peer.finish(State.End, Status.Declined, why);
        finish(State.End, Status.Declined, why);
        return 0;
    }

    /** Ends the call on both sides; a caller giving up before an answer is a missed call. */
    public int terminate() {
        if (ended) return -1;
        if (!answered && dir == Dir.Incoming) return decline(Reason.Declined);
        if (peer != null) peer.finish(State.End, answered ? Status.Success : Status.Missed, null);
        finish(State.End, answered ? Status.Success : Status.Aborted, null);
        return 0;
    }

    public void sendDtmf(char dtmf) {
        if (peer != null && !ended) peer.core.deliver(l -> l.onDtmfReceived(peer.core, peer, dtmf));
    }

    void post(State next) {
        core.deliver(l -> l.onCallStateChanged(core, this, next, next.name()), () -> state = next);
    }

    void finish(State last, Status status, Reason why) {
        if (ended) return;
        ended = true;
        reason = why;
        core.forget(this);
        post(last);
        CallLog log = new CallLog(this, status);
        core.deliver(l -> l.onCallLogUpdated(core, log));
        post(State.Released);
    }
}
