package com.priravan.hoteldesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Harness {
    @Test public void labelsCallers() throws Exception {
        JSONObject account = new JSONObject().put("directory",
                new JSONArray().put(new JSONObject().put("name", "1101호").put("number", "1101")));
        assertEquals("1101호실", CallNotifications.callerLabel(account, "\t1101\n", "Front"));
        assertEquals("내선 205", CallNotifications.callerLabel(account, "205", "Front"));
        assertEquals("내선 " + "7".repeat(32), CallNotifications.callerLabel(null, "7".repeat(40), null));
        assertEquals("Front", CallNotifications.callerLabel(account, "", " Front\u0007 "));
        assertEquals("n".repeat(60), CallNotifications.callerLabel(account, null, "n".repeat(70)));
        assertEquals("발신자 정보 없음", CallNotifications.callerLabel(account, "\n", null));
    }

    @Test public void keepsMissedCallNoticesToTheirAccount() throws Exception {
        assertTrue(CallNotifications.isMissed(Call.Dir.Incoming, Call.Status.Missed));
        assertFalse(CallNotifications.isMissed(Call.Dir.Outgoing, Call.Status.Missed));
        assertFalse(CallNotifications.isMissed(Call.Dir.Incoming, Call.Status.Declined));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        JSONObject account = new JSONObject().put("sip", new JSONObject().put("host", PBX).put("port", 5060).put("username", "201"));
        CallNotifications.prepareSession(app, account);
        notifications.notify(CallNotifications.MISSED_ID, CallNotifications.missed(app, "내선 205"));
        CallNotifications.prepareSession(app, account);
        assertEquals(1, shadowOf(notifications).size());
        account.getJSONObject("sip").put("username", "202");
        CallNotifications.prepareSession(app, account);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void placesTheTwelveKeysOfThePhoneScreenInAGrid() throws Exception {
        storedSession("GRAND01");
        DialPadLayout pad = launch().get().findViewById(R.id.main_keypad);
        assertEquals(12, pad.getChildCount());
        View first = pad.getChildAt(0), last = pad.getChildAt(11);
        assertTrue(first.getWidth() > 0 && first.getWidth() == first.getHeight());
        assertTrue(first.getWidth() <= Math.round(64 * pad.getResources().getDisplayMetrics().density));
        assertEquals(first.getTop(), pad.getChildAt(2).getTop());
        assertEquals(first.getLeft(), pad.getChildAt(9).getLeft());
        assertTrue(last.getLeft() > first.getLeft() && last.getTop() > first.getTop());
        assertTrue(last.getBottom() <= pad.getHeight());
    }

    @Test @Config(qualifiers = "xhdpi")
    public void sizesKeysToTheSpaceGiven() {
        DialPadLayout pad = pad();
        pad.measure(MeasureSpec.makeMeasureSpec(360, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        pad.layout(0, 0, 360, 600);
        assertEquals(109, pad.getChildAt(0).getMeasuredWidth());
        assertEquals(109 + 16, pad.getChildAt(1).getLeft());
        assertEquals((600 - (109 * 4 + 24 * 3)) / 2 + 109 + 24, pad.getChildAt(3).getTop());

        pad.measure(MeasureSpec.makeMeasureSpec(360, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        assertEquals((400 - 16 * 3) / 4, pad.getChildAt(0).getMeasuredWidth());

        pad.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(128, pad.getChildAt(0).getMeasuredWidth());
        assertEquals(128 * 4 + 24 * 3, pad.getMeasuredHeight());

        pad.measure(MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY));
        assertEquals(0, pad.getChildAt(0).getMeasuredWidth());
    }

    private static DialPadLayout pad() {
        DialPadLayout pad = new DialPadLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 12; i++) pad.addView(new Button(RuntimeEnvironment.getApplication()));
        return pad;
    }
}
