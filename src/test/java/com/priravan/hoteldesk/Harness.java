/*
 * Base class for the Robolectric tests, driving the app as Android and a user would. It creates
 * real accounts through AccountApi, launches MainActivity from the launcher intent, starts
 * PhoneService from the intent the app requested, and finds and taps views by their text. App work
 * is delivered on the main looper, so every step idles it, and waitFor polls a condition while
 * idling until it holds or 15 seconds pass. Services and extra Linphone cores made during a test
 * are kept in lists so shutDown can destroy and stop them afterwards.
 */
package com.priravan.hoteldesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import launcher.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Drives the app as Android and a user would: launcher start, asked-for service, taps. */
abstract class Harness {
    /**
     * Host every account and every extra Phone registers at, so the test phones and the app share
     * one PBX.
     */
    static final String PBX = "pbx.grand.example";
    /**
     * Shared by all tests in the run, so each storedSession signs up a new username (staff1,
     * staff2, ...) and never hits a duplicate on the server.
     */
    private static final AtomicInteger USERS = new AtomicInteger();
    /**
     * Controllers started by startAskedService; a test that destroys one itself removes it first
     * so shutDown does not destroy it twice.
     */
    final List<ServiceController<PhoneService>> services = new ArrayList<>();
    final List<Core> phones = new ArrayList<>();
    Application app;
    /**
     * Username of the last account storedSession created, for tests that sign in through the form.
     */
    String username;

    @Before public void boot() throws Exception {
        Host.boot();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void shutDown() {
        // Services are destroyed before the extra cores stop, and the final idle lets cleanup
        // posted to the main looper run.
        for (ServiceController<PhoneService> service : services) service.destroy();
        for (Core phone : phones) phone.stop();
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Checks the condition first; on each miss it idles the main looper and sleeps 5 ms, failing
     * once 15 000 ms have passed, because results posted to the main looper only run when the test
     * idles it.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
        }
    }

    /** A new account of that company, signed up through the API and kept as the stored session. */
    JSONObject storedSession(String company) throws Exception {
        // Sets username as a side effect; the password is always "secret" and the name "김민지",
        // which the tests later expect on screen.
        JSONObject session = AccountApi.request(app, "/v1/signup", new JSONObject().put("company_code", company)
                .put("username", username = "staff" + USERS.incrementAndGet()).put("password", "secret").put("name", "김민지"), null);
        SessionVault.save(app, session);
        return session;
    }

    static String extension(MainActivity main) {
        // Needs a stored session with a profile; with no session stored, load's result is
        // dereferenced and throws.
        return SessionVault.load(main).optJSONObject("profile").optString("extension");
    }

    void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }

    ActivityController<MainActivity> launch() {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Uses the same launcher intent Android would send and runs the activity through setup, so
        // it is created, started and resumed before the test touches it.
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    /** Starts PhoneService with the intent the app asked Android to start it with. */
    PhoneService startAskedService() throws InterruptedException {
        // A one-element array lets the lambda hand the intent it found back out.
        Intent[] asked = new Intent[1];
        // getNextStartedService takes the next queued start request, so the poll returns the first
        // service start the app asked for after the last one consumed.
        waitFor(() -> (asked[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(PhoneService.class.getName(), asked[0].getComponent().getClassName());
        ServiceController<PhoneService> service = Robolectric.buildService(PhoneService.class, asked[0]);
        services.add(service);
        // Delivers the intent with flags 0 and start id 1, then idles so the service's posted work
        // runs.
        service.create().startCommand(0, 1);
        idle();
        return service.get();
    }

    /** Signs in (stored session), launches the app with the permissions granted and connects. */
    MainActivity connected(String company) throws Exception {
        // The order matters: the session must be stored and permissions granted before launch, or
        // the app would show sign-in or ask for permissions instead of starting the service.
        storedSession(company);
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = launch().get();
        startAskedService();
        waitFor(() -> PhoneService.registered);
        return main;
    }

    /** Another phone on the hotel's PBX, registered as number at host. */
    final class Phone extends CoreListenerStub {
        /**
         * Each Phone is a separate Linphone Core created with no config paths and added to phones
         * so shutDown stops it.
         */
        final Core core = Factory.instance().createCore(null, null, app);
        final List<Call.State> states = new ArrayList<>();
        final StringBuilder tones = new StringBuilder();
        final String host;
        Call call;

        Phone(String number, String host) {
            this.host = host;
            phones.add(core);
            core.addListener(this);
            core.start();
            // Auth info for number at host with password "pw", which the account registration
            // below uses.
            core.addAuthInfo(Factory.instance().createAuthInfo(number, null, "pw", null, null, host, null));
            AccountParams params = core.createAccountParams();
            Address identity = Factory.instance().createAddress("sip:" + number + "@" + host);
            identity.setDisplayName("Front desk");
            params.setIdentityAddress(identity);
            params.setRegisterEnabled(true);
            core.addAccount(core.createAccount(params));
            // Idling lets registration start before the phone is used.
            idle();
        }

        Call dial(String number) {
            // Calls number at the same host with default call params and keeps the call so tests
            // can read its state and reason.
            call = core.inviteAddressWithParams(Factory.instance().createAddress("sip:" + number + "@" + host),
                    core.createCallParams(null));
            idle();
            return call;
        }

        /**
         * The first incoming call becomes call; states records only the state changes of call, so
         * its last entry tells how the call ended.
         */
        @Override public void onCallStateChanged(Core core, Call changed, Call.State state, String message) {
            if (state == Call.State.IncomingReceived) call = changed;
            if (changed == call) states.add(state);
        }

        /**
         * DTMF arrives as a character code, so pressing 5 then # on the app leaves "5#" here.
         */
        @Override public void onDtmfReceived(Core core, Call call, int dtmf) { tones.append((char) dtmf); }
    }

    static TextView find(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        // Fails the test with the missing text when no view shows it.
        assertNotNull("no view shows " + text, found);
        return found;
    }

    /** The last view in the tree that shows text: the submit button rather than the tab. */
    static TextView find(View view, String text) {
        // Children are searched last to first and before the group itself, so the last match in
        // tree order wins; the text must equal the view's whole text.
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? (TextView) view : null;
    }

    static boolean shows(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text) != null; }

    /** Taps the keypad's keys, one per character. */
    static void press(MainActivity main, String keys) {
        // Each key is looked up inside the keypad only, so the same label elsewhere on screen is
        // never tapped; idling after each key lets the dial field update before the next.
        for (char key : keys.toCharArray()) {
            find(main.findViewById(R.id.main_keypad), String.valueOf(key)).performClick();
            idle();
        }
    }

    static void tap(Activity activity, String text) {
        // Idles after the click so the app's posted reactions have run before the next assertion.
        find(activity, text).performClick();
        idle();
    }
}
