/*
 * Runs one Linphone Core in a foreground service, registers a single SIP account over UDP from the
 * stored session, and tracks one call at a time. Core callbacks write the shared static fields
 * that screens read directly, and publish refreshes the ongoing notification and posts the
 * observer runnables to the main thread. onStartCommand must run first, because it loads the
 * session and builds the Core that dial, answer, hangup, dtmf and the toggles act on. onDestroy
 * stops the Core and resets the shared call and status fields.
 */
package com.priravan.hoteldesk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONObject;
import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.core.Transports;

/** A foreground owner of one native Linphone Core for the application process. */
public final class PhoneService extends Service {
    private static final int SERVICE_NOTIFICATION = 10;
    private static final int CALL_NOTIFICATION = 11;
    /**
     * Set in onCreate and cleared in onDestroy; screens use it to reach the running service.
     */
    static PhoneService instance;
    static String status = "연결 중";
    static String peer = "";
    static String callerLabel = "";
    static boolean registered;
    static boolean incoming;
    static boolean muted;
    static boolean speaker;
    /**
     * Both runnables are posted to the main looper by publish and onDestroy, never run on the
     * callback thread.
     */
    static Runnable observer;
    static Runnable callObserver;
    /**
     * A fresh random value for each incoming call, empty when no call is tracked; it ties
     * notifications and the call screen to one call.
     */
    static String callToken = "";
    /**
     * Start time in seconds; call logs that began earlier are skipped, so only calls missed while
     * this service runs are notified.
     */
    private final long startedAt = System.currentTimeMillis() / 1000L;
    /**
     * Insertion order makes the iterator's first element the oldest key, which the trimming loop
     * removes first, keeping at most 64.
     */
    private final LinkedHashSet<String> notifiedMissedCalls =
            new LinkedHashSet<>();
    private JSONObject session;
    private Core core;
    private Call call;
    private Ringtone ringtone;
    /**
     * Set first in onDestroy so call-log updates during shutdown raise no notifications.
     */
    private boolean stopping;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final CoreListenerStub listener = new CoreListenerStub() {
        @Override
        public void onCallLogUpdated(Core core, CallLog callLog) {
            if (stopping || session == null || callLog == null) return;
            if (callLog.getStartDate() < startedAt
                    || !CallNotifications.isMissed(
                            callLog.getDir(), callLog.getStatus())) return;
            Address remote = callLog.getRemoteAddress();
            String number = remote == null ? "" : remote.getUsername();
            String id = callLog.getCallId();
            // Without a call id the key falls back to number and start time, for example
            // "101:5000".
            String key = id == null || id.isEmpty()
                    ? number + ":" + callLog.getStartDate()
                    : id;
            // A log updated several times for the same call notifies only once, because add
            // returns false for a known key.
            if (!notifiedMissedCalls.add(key)) return;
            // Keep only the most recent missed-call keys.
            while (notifiedMissedCalls.size() > 64) {
                notifiedMissedCalls.remove(notifiedMissedCalls.iterator().next());
            }
            String label = CallNotifications.callerLabel(
                    session, number, remote == null ? null : remote.getDisplayName());
            NotificationManager manager =
                    getSystemService(NotificationManager.class);
            manager.notify(
                    CallNotifications.MISSED_ID,
                    CallNotifications.missed(PhoneService.this, label));
        }

        @Override
        public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
            // Any state other than Ok clears registered, which dial requires.
            registered = state == RegistrationState.Ok;
            status = registered ? "수신 대기 중" :
                    state == RegistrationState.Progress ? "연결 중" : "연결을 확인해 주세요";
            publish();
        }

        @Override
        public void onCallStateChanged(Core core, Call changed, Call.State nextState, String message) {
            if (nextState == Call.State.IncomingReceived) {
                // A second incoming call while one is tracked is declined as busy, and the early
                // return skips publish, so shared state still describes the first call.
                if (call != null && call != changed) {
                    changed.decline(Reason.Busy);
                    return;
                }
                call = changed;
                incoming = true;
                peer = changed.getRemoteAddress().getUsername();
                // A new token per incoming call goes into the notification, so the screen it opens
                // matches only this call.
                callToken = UUID.randomUUID().toString();
                callerLabel = CallNotifications.callerLabel(
                        session,
                        peer,
                        changed.getRemoteAddress().getDisplayName()
                );
                status = "전화가 왔습니다";
                ring();
                showIncoming();
            } else if (nextState == Call.State.OutgoingInit || nextState == Call.State.OutgoingProgress || nextState == Call.State.OutgoingRinging) {
                call = changed;
                incoming = false;
                peer = changed.getRemoteAddress().getUsername();
                status = "전화 거는 중";
                callerLabel = CallNotifications.callerLabel(
                        session,
                        peer,
                        changed.getRemoteAddress().getDisplayName()
                );
            } else if (nextState == Call.State.Connected || nextState == Call.State.StreamsRunning) {
                // Connecting stops the ringtone and removes the incoming-call notification.
                call = changed;
                incoming = false;
                stopRing();
                status = "통화 중";
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_NOTIFICATION);
            } else if (nextState == Call.State.End || nextState == Call.State.Error || nextState == Call.State.Released) {
                // Only the tracked call resets state, so End, Error and Released arriving in turn
                // reset once, and ending a declined second call changes nothing.
                if (call == changed) {
                    stopRing();
                    call = null;
                    incoming = false;
                    muted = false;
                    speaker = false;
                    // Muting is undone here so the next call starts with the microphone on.
                    core.setMicEnabled(true);
                    status = registered ? "수신 대기 중" : "연결을 확인해 주세요";
                    peer = "";
                    callToken = "";
                    callerLabel = "";
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_NOTIFICATION);
                }
            }
            // Runs for every state, including ones that changed nothing.
            publish();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CallNotifications.createServiceChannel(this);
        CallNotifications.createChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : intent.getAction();
        if ("stop".equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only the first start builds the Core; later starts only carry answer or decline actions.
        if (core == null) {
            session = SessionVault.load(this);
            if (session == null) { stopSelf(); return START_NOT_STICKY; }
            CallNotifications.prepareSession(this, session);
            try {
                // API 30 and later declare the microphone service type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    startForeground(SERVICE_NOTIFICATION,
                            notification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                } else {
                    startForeground(SERVICE_NOTIFICATION, notification());
                }
                connect();
            } catch (Exception e) {
                status = "전화 연결을 시작하지 못했습니다";
                registered = false;
                publish();
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Actions run after setup; on the start that builds the Core no call exists yet, so answer
        // returns at once.
        if ("answer".equals(action)) answer();
        if ("decline".equals(action)) hangup();
        return START_NOT_STICKY;
    }

    private void connect() throws Exception {
        JSONObject sip = session.getJSONObject("sip");
        String host = sip.getString("host");
        String user = sip.getString("username");
        int port = sip.getInt("port");
        Factory factory = Factory.instance();
        core = factory.createCore(null, null, getApplicationContext());
        // Auto-iterate lets the Core deliver the listener callbacks without manual iterate calls.
        core.setAutoIterateEnabled(true);
        core.setIpv6Enabled(false);
        core.setPushNotificationEnabled(false);
        core.setVideoCaptureEnabled(false);
        core.setVideoDisplayEnabled(false);
        core.setMediaEncryption(MediaEncryption.None);
        core.setMediaEncryptionMandatory(false);
        // The Core's own ringing is off; ring() plays the system ringtone instead.
        core.setNativeRingingEnabled(false);
        core.setRing(null);
        core.setUseRfc2833ForDtmf(true);
        // Only G.711 codecs stay enabled.
        for (PayloadType payload : core.getAudioPayloadTypes()) {
            // PCMU and PCMA are matched by MIME type regardless of case; every other type is
            // turned off.
            payload.enable(payload.getMimeType().equalsIgnoreCase("PCMU") ||
                    payload.getMimeType().equalsIgnoreCase("PCMA"));
        }
        Transports transports = core.getTransports();
        // A UDP port of -1 lets Linphone pick a random port; 0 turns TCP and TLS off.
        transports.setUdpPort(-1);
        transports.setTcpPort(0);
        transports.setTlsPort(0);
        core.setTransports(transports);
        core.addListener(listener);
        // A non-zero result throws, which onStartCommand catches to stop the service.
        if (core.start() != 0) throw new IllegalStateException("Core startup failed");
        // The credentials are scoped to the SIP host as their domain.
        AuthInfo authentication = factory.createAuthInfo(user, null,
                sip.getString("password"), null, null, host, null);
        core.addAuthInfo(authentication);
        AccountParams params = core.createAccountParams();
        Address identity = factory.createAddress("sip:" + user + "@" + host);
        identity.setDisplayName(session.getJSONObject("profile").getString("name"));
        // The server address, with explicit port and UDP, is also the only route and outbound
        // proxy, so every request goes through it.
        Address server = factory.createAddress("sip:" + host + ":" + port + ";transport=udp");
        params.setIdentityAddress(identity);
        params.setServerAddress(server);
        params.setTransport(TransportType.Udp);
        params.setRoutesAddresses(new Address[] {server});
        params.setOutboundProxyEnabled(true);
        params.setRegisterEnabled(true);
        params.setExpires(300);
        params.setPushNotificationAllowed(false);
        Account account = core.createAccount(params);
        core.addAccount(account);
        core.setDefaultAccount(account);
    }

    void dial(String number) {
        // Silently ignored unless registered, idle and given 1 to 12 digits or stars: "1205" and
        // "*9" pass, "12-05" or thirteen digits do not.
        if (!registered || call != null || !number.matches("[0-9*]{1,12}")) return;
        try {
            JSONObject sip = session.getJSONObject("sip");
            Address target = Factory.instance().createAddress("sip:" + number + "@" + sip.getString("host") + ":" + sip.getInt("port") + ";transport=udp");
            CallParams params = core.createCallParams(null);
            params.setAudioEnabled(true);
            params.setVideoEnabled(false);
            params.setMediaEncryption(MediaEncryption.None);
            // The call is stored at once, so a second dial is refused before any state callback.
            call = core.inviteAddressWithParams(target, params);
            if (call == null) { status = "전화를 걸지 못했습니다"; publish(); }
        } catch (Exception e) { status = "전화번호를 확인해 주세요"; publish(); }
    }

    void answer() {
        if (call == null || !incoming) return;
        stopRing();
        // Parameters are derived from the incoming call, then forced to audio only without media
        // encryption.
        CallParams params = core.createCallParams(call);
        params.setAudioEnabled(true);
        params.setVideoEnabled(false);
        params.setMediaEncryption(MediaEncryption.None);
        call.acceptWithParams(params);
    }

    void hangup() {
        if (call == null) return;
        stopRing();
        // A call still ringing in is declined; any other is terminated.
        if (incoming) call.decline(Reason.Declined);
        else call.terminate();
    }

    void dtmf(char key) {
        if (call != null && call.getState() == Call.State.StreamsRunning) call.sendDtmf(key);
    }

    void toggleMute() {
        if (core == null) return;
        muted = !muted;
        core.setMicEnabled(!muted);
        publish();
    }

    void toggleSpeaker() {
        if (core == null) return;
        // Targets the earpiece when the speaker is on, otherwise the speaker; if no device of that
        // type exists, nothing changes and nothing is published.
        AudioDevice.Type target = speaker ? AudioDevice.Type.Earpiece : AudioDevice.Type.Speaker;
        for (AudioDevice device : core.getAudioDevices()) {
            if (device.getType() == target) {
                core.setOutputAudioDevice(device);
                // The Core default and the tracked call are both switched.
                if (call != null) call.setOutputAudioDevice(device);
                speaker = !speaker;
                publish();
                return;
            }
        }
    }

    boolean hasCall() { return call != null; }

    boolean matchesCall(String token) {
        // True only for a tracked call and a non-empty token equal to the current callToken.
        return call != null && token != null && !token.isEmpty()
                && token.equals(callToken);
    }

    private Notification notification() {
        return CallNotifications.service(this);
    }

    private void showIncoming() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.notify(
                CALL_NOTIFICATION,
                CallNotifications.incoming(this, callerLabel, callToken)
        );
    }

    private void ring() {
        // Any earlier ringtone is stopped first; looping needs API 28, so older releases play it
        // once, and any failure just leaves it silent.
        stopRing();
        try {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
            ringtone.play();
        } catch (Exception ignored) {}
    }

    private void stopRing() {
        if (ringtone != null) { ringtone.stop(); ringtone = null; }
    }

    private void publish() {
        getSystemService(NotificationManager.class).notify(SERVICE_NOTIFICATION, notification());
        if (observer != null) handler.post(observer);
        if (callObserver != null) handler.post(callObserver);
    }

    @Override
    public void onDestroy() {
        stopping = true;
        stopRing();
        Core current = core;
        if (current != null) {
            // The listener is removed before calls are terminated, so their end states never reach
            // it; the shared fields are reset by hand below.
            current.removeListener(listener);
            current.terminateAllCalls();
            current.stop();
            core = null;
        }
        getSystemService(NotificationManager.class).cancel(CALL_NOTIFICATION);
        registered = false; incoming = false; muted = false; speaker = false; instance = null;
        status = "연결 끊김"; peer = ""; callToken = ""; callerLabel = "";
        // Posting after the reset lets an open call screen find no service and close.
        if (observer != null) handler.post(observer);
        if (callObserver != null) handler.post(callObserver);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
