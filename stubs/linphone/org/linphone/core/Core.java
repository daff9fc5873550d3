/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no registry serves for this host and whose
 * engine drives a device and the hotel's SIP server. Only the members the app calls, plus what a second
 * phone needs to play the other end; calls run through the in-process PBX in Core.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * One phone. Every started Core joins one in-process PBX: an account registers as the username of
 * its identity address at that address's domain, and an invite to sip:N@host reaches the Core that
 * registered as N at host. Listener callbacks are posted on the main looper, as auto-iterate does.
 * No audio runs here, so media, device and transport settings are taken and not kept.
 */
public final class Core {
    private static final Map<String, Core> PBX = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<AudioDevice> audioDevices = Arrays.asList(new AudioDevice(AudioDevice.Type.Microphone),
            new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker));
    private final List<PayloadType> payloadTypes = Arrays.asList(new PayloadType("PCMU"),
            new PayloadType("PCMA"), new PayloadType("opus"));
    private Transports transports = new Transports();
    private Account account;
    private String registeredAs;

    Core() {}

    public int start() { return 0; }

    public void stop() {
        terminateAllCalls();
        if (registeredAs == null) return;
        PBX.remove(registeredAs, this);
        registration(RegistrationState.Cleared);
        registeredAs = null;
    }

    public void addListener(CoreListenerStub listener) { listeners.add(listener); }
    public void removeListener(CoreListenerStub listener) { listeners.remove(listener); }
    public void addAuthInfo(AuthInfo info) { authInfos.add(info); }
    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(params); }
    public void setDefaultAccount(Account value) {}

    /** Progress, then Ok when an AuthInfo with a password names the identity's user, else Failed. */
    public int addAccount(Account added) {
        account = added;
        Address identity = added.params.identity;
        if (!added.params.register || identity == null) return 0;
        registration(RegistrationState.Progress);
        for (AuthInfo info : authInfos) {
            if (info.username != null && info.username.equals(identity.getUsername())
                    && info.password != null && !info.password.isEmpty()) {
                registeredAs = identity.getUsername() + "@" + identity.getDomain();
                PBX.put(registeredAs, this);
                registration(RegistrationState.Ok);
                return 0;
            }
        }
        registration(RegistrationState.Failed);
        return 0;
    }

    public CallParams createCallParams(Call call) { return new CallParams(); }

    public Call inviteAddressWithParams(Address to, CallParams params) {
        Call call = new Call(this, Call.Dir.Outgoing, to);
        calls.add(call);
        call.post(Call.State.OutgoingInit);
        call.post(Call.State.OutgoingProgress);
        Core callee = to == null ? null : PBX.get(to.getUsername() + "@" + to.getDomain());
        if (callee == null || account == null) {
            call.finish(Call.State.Error, Call.Status.Aborted, null);
            return call;
        }
        Call incoming = new Call(callee, Call.Dir.Incoming, account.params.identity);
        call.peer = incoming;
        incoming.peer = call;
        callee.calls.add(incoming);
        call.post(Call.State.OutgoingRinging);
        incoming.post(Call.State.IncomingReceived);
        return call;
    }

    public void terminateAllCalls() {
        for (Call call : new ArrayList<>(calls)) call.terminate();
    }

    public void setMicEnabled(boolean enabled) {}
    public AudioDevice[] getAudioDevices() { return audioDevices.toArray(new AudioDevice[0]); }
    public void setOutputAudioDevice(AudioDevice device) {}
    public PayloadType[] getAudioPayloadTypes() { return payloadTypes.toArray(new PayloadType[0]); }
    public Transports getTransports() { return transports; }
    public void setTransports(Transports value) { transports = value; }
    public void setAutoIterateEnabled(boolean enabled) {}
    public void setIpv6Enabled(boolean enabled) {}
    public void setPushNotificationEnabled(boolean enabled) {}
    public void setVideoCaptureEnabled(boolean enabled) {}
    public void setVideoDisplayEnabled(boolean enabled) {}
    public void setMediaEncryption(MediaEncryption value) {}
    public void setMediaEncryptionMandatory(boolean mandatory) {}
    public void setNativeRingingEnabled(boolean enabled) {}
    public void setRing(String path) {}
    public void setUseRfc2833ForDtmf(boolean enabled) {}

    void forget(Call call) { calls.remove(call); }

    private void registration(RegistrationState state) {
        Account current = account;
        deliver(l -> l.onAccountRegistrationStateChanged(this, current, state, state.name()));
    }

    void deliver(Consumer<CoreListenerStub> callback) { deliver(callback, null); }

    /** Posts one callback to the listeners present when it runs, after an optional state step. */
    void deliver(Consumer<CoreListenerStub> callback, Runnable before) {
        main.post(() -> {
            if (before != null) before.run();
            for (CoreListenerStub listener : new ArrayList<>(listeners)) callback.accept(listener);
        });
    }
}
