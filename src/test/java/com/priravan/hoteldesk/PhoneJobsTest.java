/*
 * Robolectric tests of the calling side: each test connects an account, puts one or two extra
 * Linphone cores (Harness.Phone) on the same PBX, and checks both ends of a call. The app is
 * driven through keypad presses, taps and the actions of its call notifications; the other end is
 * checked through Phone.states, Phone.tones and the call's reason. PhoneService's static fields
 * (registered, muted, speaker, incoming, callerLabel, instance) show the service's state to the
 * tests. Several tests rely on the outcome of one step before the next, such as answering a call
 * before a second one arrives.
 */
package com.priravan.hoteldesk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Reason;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest extends Harness {
    /**
     * Without granted permissions the launch asks for RECORD_AUDIO and POST_NOTIFICATIONS with
     * request code 101, and the menu offers restarting the phone connection until the service
     * registers.
     */
    @Test public void connectsAfterAskingForPermissions() throws Exception {
        storedSession("GRAND01");
        ActivityController<MainActivity> start = launch();
        MainActivity main = start.get();
        ShadowActivity.PermissionsRequest[] asked = new ShadowActivity.PermissionsRequest[1];
        waitFor(() -> (asked[0] = shadowOf(main).getLastRequestedPermission()) != null);
        assertEquals(101, asked[0].requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                asked[0].requestedPermissions);
        tap(main, "메뉴");
        assertTrue(shows(main, "전화 연결 다시 시작"));

        // Android answers while the activity is paused behind the dialog, then resumes it.
        start.pause();
        // Only the microphone is granted and notifications are denied; that is still enough for
        // the app to ask for PhoneService.
        grant(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(101, asked[0].requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        start.resume();
        // Resuming after the answer must not ask again: the last request is still the same object.
        assertSame(asked[0], shadowOf(main).getLastRequestedPermission());
        PhoneService service = startAskedService();
        // The service runs in the foreground with a notification on the service channel.
        assertEquals(CallNotifications.SERVICE_CHANNEL,
                shadowOf(service).getLastForegroundNotification().getChannelId());
        waitFor(() -> PhoneService.registered);
        assertFalse(shows(main, "전화 연결 다시 시작"));
        tap(main, "전화");
        assertTrue(shows(main, "수신 대기 중 · 김민지 · 내선 " + extension(main)));
        assertTrue(main.findViewById(R.id.main_call).isEnabled());
    }

    @Test public void dialsFromKeypadAndQuickDial() throws Exception {
        MainActivity main = connected("GRAND01");
        Phone room = new Phone("1101", PBX);
        // The dial field keeps "#" exactly as typed.
        press(main, "1109#");
        assertEquals("1109#", dialed(main));
        // Backspace is the second child of the dial field's parent; a click removes one character
        // and a long click clears the field.
        backspace(main).performClick();
        assertEquals("1109", dialed(main));
        backspace(main).performLongClick();
        assertEquals("", dialed(main));
        // Thirteen presses leave twelve digits, so the field takes at most 12 characters.
        press(main, "1111111111111");
        assertEquals("111111111111", dialed(main));
        backspace(main).performLongClick();
        // "#1" is not dialed: no call exists after the tap.
        press(main, "#1");
        tap(main, "전화 걸기");
        assertFalse(PhoneService.instance.hasCall());
        backspace(main).performLongClick();
        press(main, "1101");
        tap(main, "전화 걸기");
        // The room phone's first state is IncomingReceived, and the screen shows the caller label
        // built from the directory entry for 1101.
        assertEquals(Call.State.IncomingReceived, room.states.get(0));
        assertTrue(shows(main, "1101호실"));
        tap(main, "통화 종료");
        assertEquals(Call.State.Released, room.states.get(room.states.size() - 1));

        tap(main, "메뉴");
        // The menu's directory entry dials 1101 again, so room counts two incoming calls, and it
        // also fills the dial field with that number.
        tap(main, "1101호");
        assertEquals(2, room.states.stream().filter(s -> s == Call.State.IncomingReceived).count());
        assertEquals("1101", dialed(main));
    }

    @Test public void controlsACallInProgress() throws Exception {
        MainActivity main = connected("GRAND01");
        Phone room = new Phone("1102", PBX);
        press(main, "1102");
        tap(main, "전화 걸기");
        // The room phone answers by accepting with params created for that call.
        room.call.acceptWithParams(room.core.createCallParams(room.call));
        idle();
        assertTrue(shows(main, "통화 중 · 김민지 · 내선 " + extension(main)));
        tap(main, "음소거");
        assertTrue(PhoneService.muted);
        tap(main, "음소거 해제");
        assertFalse(PhoneService.muted);
        tap(main, "스피커");
        assertTrue(PhoneService.speaker);
        assertTrue(shows(main, "스피커 끄기"));
        // Keys pressed during a call are sent to room as DTMF in order, while the dial field keeps
        // the number that was called.
        press(main, "5#");
        idle();
        assertEquals("5#", room.tones.toString());
        assertEquals("1102", dialed(main));
        tap(main, "통화 종료");
        assertEquals(Call.State.Released, room.states.get(room.states.size() - 1));
        // Ending the call turns the speaker off again.
        assertFalse(PhoneService.speaker);
        assertTrue(shows(main, "전화 걸기"));

        tap(main, "전화 걸기");
        room.call.acceptWithParams(room.core.createCallParams(room.call));
        idle();
        // Mute and speaker are turned on, then the service is destroyed and restarted from the
        // menu; on the next call both buttons show their off labels, so neither setting survives
        // the restart.
        tap(main, "음소거");
        tap(main, "스피커");
        services.remove(0).destroy();
        tap(main, "메뉴");
        tap(main, "전화 연결 다시 시작");
        startAskedService();
        waitFor(() -> PhoneService.registered);
        tap(main, "전화");
        tap(main, "전화 걸기");
        room.call.acceptWithParams(room.core.createCallParams(room.call));
        idle();
        assertTrue(shows(main, "음소거"));
        assertTrue(shows(main, "스피커"));
    }

    @Test public void answersOnTheLockScreenCallScreen() throws Exception {
        MainActivity main = connected("GRAND01");
        Phone front = new Phone("100", PBX);
        front.dial(extension(main));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification ringing = shadowOf(notifications).getNotification(CallNotifications.ID);
        assertEquals("100호실", ringing.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(ringing.fullScreenIntent);
        assertTrue(shows(main, "받기"));

        // The full-screen intent opens IncomingCallActivity, which the test builds from the intent
        // saved in that PendingIntent.
        Intent open = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        ActivityController<IncomingCallActivity> call = Robolectric.buildActivity(IncomingCallActivity.class, open).setup();
        IncomingCallActivity screen = call.get();
        assertTrue(shows(screen, "100호실"));
        assertTrue(shows(screen, "거절"));
        assertTrue(shows(screen, "받기"));
        // The action that is not a broadcast is the answer, delivered as a new intent to the
        // screen already open; the broadcast action is left alone.
        for (Notification.Action action : ringing.actions) {
            if (!shadowOf(action.actionIntent).isBroadcast()) call.newIntent(shadowOf(action.actionIntent).getSavedIntent());
        }
        idle();
        // After answering, the caller's call is streaming and the ringing notification is gone.
        assertEquals(Call.State.StreamsRunning, front.states.get(front.states.size() - 1));
        assertNull(shadowOf(notifications).getNotification(CallNotifications.ID));
        tap(screen, "음소거");
        assertTrue(PhoneService.muted);
        tap(screen, "스피커");
        assertTrue(shows(screen, "스피커 끄기"));
        tap(screen, "통화 종료");
        assertEquals(Call.State.Released, front.states.get(front.states.size() - 1));
        // Ending the call from this screen releases the caller's call and finishes the activity.
        assertTrue(screen.isFinishing());
    }

    @Test public void declinesFromTheNotificationOnlyForItsCall() throws Exception {
        MainActivity main = connected("GRAND01");
        Phone front = new Phone("100", PBX);
        front.dial(extension(main));
        Notification ringing = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(CallNotifications.ID);
        PendingIntent decline = null;
        for (Notification.Action action : ringing.actions) {
            // The broadcast action is the decline, sent to CallActionReceiver.
            if (shadowOf(action.actionIntent).isBroadcast()) decline = action.actionIntent;
        }
        Intent declined = shadowOf(decline).getSavedIntent();
        // A copy of the decline naming another call in EXTRA_CALL must be ignored, so the call
        // still rings.
        Intent stale = new Intent(declined).putExtra(CallNotifications.EXTRA_CALL, "an-earlier-call");
        new CallActionReceiver().onReceive(app, stale);
        idle();
        assertTrue(PhoneService.incoming);
        // The real decline reaches the caller as Reason.Declined and leaves the app idle.
        decline.send();
        idle();
        assertEquals(Reason.Declined, front.call.getReason());
        assertFalse(PhoneService.instance.hasCall());
        assertTrue(shows(main, "전화 걸기"));
    }

    @Test public void announcesEachMissedCallOnce() throws Exception {
        MainActivity main = connected("GRAND01");
        Phone front = new Phone("100", PBX);
        front.dial(extension(main));
        // Hanging up before the app answers leaves a missed-call notice titled with the caller
        // label, and tapping it opens MainActivity.
        front.call.terminate();
        idle();
        Notification missed = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(CallNotifications.MISSED_ID);
        assertEquals("100호실 부재중 전화", missed.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(missed.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertFalse(PhoneService.instance.hasCall());
    }

    @Test public void declinesASecondCallAsBusy() throws Exception {
        MainActivity main = connected("GRAND01");
        Phone front = new Phone("100", PBX), room = new Phone("1101", PBX);
        front.dial(extension(main));
        // With the first call answered, a second caller is refused as busy and released, while the
        // first call keeps streaming and keeps its label.
        tap(main, "받기");
        room.dial(extension(main));
        assertEquals(Reason.Busy, room.call.getReason());
        assertEquals(Call.State.Released, room.states.get(room.states.size() - 1));
        assertEquals(Call.State.StreamsRunning, front.call.getState());
        assertTrue(shows(main, "통화 종료"));
        assertEquals("100호실", PhoneService.callerLabel);
    }

    /**
     * The text currently in the dial field.
     */
    private static String dialed(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_dial)).getText().toString();
    }

    private static View backspace(MainActivity main) {
        // The view right after the dial field in its parent, the backspace key.
        return ((ViewGroup) main.findViewById(R.id.main_dial).getParent()).getChildAt(1);
    }
}
