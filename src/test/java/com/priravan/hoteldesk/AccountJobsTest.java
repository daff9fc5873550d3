/*
 * Robolectric tests that drive account and attendance flows through the real screens and the
 * account API: sign-up, sign-in, reopening with a stored session, logout, clocking in and out, the
 * monthly work history and the menu's settings. Each test builds its starting state with Harness
 * helpers (storedSession, connected, launch), then fills EditText fields by hint or taps views by
 * their visible text. It waits with waitFor wherever the answer comes from the server.
 * SessionVault is the state checked between steps: it is read after sign-up, cleared before
 * sign-in, overwritten to test refresh and expected empty after logout. The clock-in check depends
 * on the company code: GRAND01 records by button, HARBOR02 checks the company Wi-Fi and GARDEN03
 * checks a GPS fix.
 */
package com.priravan.hoteldesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.Switch;

import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends Harness {
    /**
     * Fills the first EditText, in tree order, whose hint equals the given text, and fails the
     * test if none matches, so a renamed hint shows up as "no field ..." rather than as a silent
     * no-op; String.valueOf turns a missing hint into the text "null" instead of throwing.
     */
    private static void type(MainActivity main, String hint, String text) {
        for (EditText field : fields(main.getWindow().getDecorView())) {
            if (hint.equals(String.valueOf(field.getHint()))) { field.setText(text); return; }
        }
        fail("no field " + hint);
    }

    /**
     * Collects every EditText in the subtree depth-first, parent before children, so the list
     * follows the layout's child order; signUp depends on that order when it picks a field by
     * index.
     */
    private static List<EditText> fields(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(fields(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Fills the sign-up form and submits it; the name field has no hint lookup and is taken as the
     * fourth EditText in tree order, so moving fields in the form layout changes which one gets
     * the name.
     */
    private static void signUp(MainActivity main, String company, String username, String password, String name) {
        type(main, "회사에서 안내받은 코드", company);
        type(main, "영문·숫자 2~32자", username);
        type(main, "4자 이상", password);
        fields(main.getWindow().getDecorView()).get(3).setText(name);
        tap(main, "가입하고 시작");
    }

    /**
     * Checks three sign-up outcomes in order: a name of a single space is reported without
     * waiting, so it counts as missing before any request; an unknown company code comes back as
     * an error from the server; a valid sign-up reaches the company screen and stores a session
     * with the name and a non-empty token.
     */
    @Test public void signsUpAndStartsThePhone() throws Exception {
        // With both permissions already granted, the launched activity does not stop to ask for
        // them and goes on to request PhoneService.
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = launch().get();
        tap(main, "회원가입");
        signUp(main, "GRAND01", "jung.ha", "1234", " ");
        assertTrue(shows(main, "회사코드·아이디·암호·이름을 확인해 주세요."));
        signUp(main, "NOPE01", "jung.ha", "1234", "정하늘");
        waitFor(() -> shows(main, "회사코드를 찾을 수 없습니다."));
        signUp(main, "GRAND01", "jung.ha", "1234", "정하늘");
        waitFor(() -> shows(main, "그랜드 호텔"));
        JSONObject kept = SessionVault.load(app);
        assertEquals("정하늘", kept.getJSONObject("profile").getString("name"));
        assertFalse(kept.getString("token").isEmpty());
        // The app only asks Android to start PhoneService; startAskedService runs the service with
        // that intent, and registration finishes asynchronously, hence the wait on
        // PhoneService.registered.
        startAskedService();
        waitFor(() -> PhoneService.registered);
        waitFor(() -> shows(main, "출근하기"));
        // The status line joins the call state, the stored profile name and the extension the
        // server assigned, separated by " · ".
        assertTrue(shows(main, "수신 대기 중 · 정하늘 · 내선 " + kept.getJSONObject("profile").getString("extension")));
    }

    @Test public void signsInAndShowsWhyNot() throws Exception {
        // storedSession creates a real account and sets username, and clear then drops it locally,
        // so the app opens at the sign-in form while the server still knows the user.
        storedSession("GRAND01");
        SessionVault.clear(app);
        MainActivity main = launch().get();
        type(main, "회사에서 안내받은 코드", "GRAND01");
        // A one-character username breaks the 2~32 rule named in the hint and is reported right
        // after the tap, without a server round trip.
        type(main, "영문·숫자 2~32자", "x");
        type(main, "4자 이상", "secret");
        tap(main, "로그인");
        assertTrue(shows(main, "회사코드·아이디·암호을 확인해 주세요."));
        // A well-formed but unknown username does reach the server, so its mismatch message is
        // awaited rather than asserted at once.
        type(main, "영문·숫자 2~32자", "nobody");
        tap(main, "로그인");
        waitFor(() -> shows(main, "회사코드·아이디·암호가 맞지 않습니다."));
        // username and the password "secret" come from the account storedSession signed up.
        type(main, "영문·숫자 2~32자", username);
        tap(main, "로그인");
        waitFor(() -> shows(main, "그랜드 호텔"));
    }

    @Test public void reopensWithTheStoredSessionRefreshed() throws Exception {
        // The stored name is changed to an old value before launch; after registration the vault
        // holds the server's name again while the token is unchanged, so reopening refreshes the
        // profile but keeps the session.
        JSONObject session = storedSession("GRAND01");
        session.getJSONObject("profile").put("name", "예전 이름");
        SessionVault.save(app, session);
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = launch().get();
        // The keypad existing right after launch shows the app went straight to the phone screen
        // instead of the sign-in form.
        assertTrue(main.findViewById(R.id.main_keypad) != null);
        startAskedService();
        waitFor(() -> PhoneService.registered);
        JSONObject kept = SessionVault.load(app);
        assertEquals("김민지", kept.getJSONObject("profile").getString("name"));
        assertEquals(session.getString("token"), kept.getString("token"));
        assertTrue(shows(main, "수신 대기 중 · 김민지 · 내선 " + kept.getJSONObject("profile").getString("extension")));
    }

    @Test public void logsOutEverywhere() throws Exception {
        MainActivity main = connected("GRAND01");
        String token = SessionVault.load(app).getString("token");
        // A second phone rings this account so that logout can be tried during the call and then
        // checked for clearing the missed-call notice the call leaves behind.
        Phone front = new Phone("100", PBX);
        front.dial(extension(main));
        tap(main, "메뉴");
        // Logout stays disabled while the incoming call is ringing.
        assertFalse(find(main, "로그아웃").isEnabled());
        front.call.terminate();
        idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getNotification(CallNotifications.MISSED_ID) != null);
        tap(main, "로그아웃");
        // Robolectric records the stop request but does not run it, so the test checks that it
        // targets PhoneService and destroys the controller itself, removing it from services so
        // shutDown does not destroy it a second time.
        assertEquals(PhoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        services.remove(0).destroy();
        assertNull(shadowOf(notifications).getNotification(CallNotifications.MISSED_ID));
        assertNull(SessionVault.load(app));
        assertTrue(shows(main, "회사 전화, 손안에서."));
        // Polls the old token until the server refuses it with the re-login message, which shows
        // logout ended the session on the server and not only on the device.
        waitFor(() -> {
            try { AccountApi.request(app, "/v1/me", null, token); return false; }
            catch (Exception refused) { return refused.getMessage().equals("다시 로그인해 주세요."); }
        });
    }

    @Test public void clocksInAndOutByButton() throws Exception {
        // First half: the token is ended on the server while it stays in the vault, so the
        // launched app cannot read the attendance state, shows the re-check label, and the menu
        // asks to sign in again.
        JSONObject ended = storedSession("GRAND01");
        AccountApi.request(app, "/v1/logout", new JSONObject(), ended.getString("token"));
        MainActivity stale = launch().get();
        waitFor(() -> shows(stale, "출퇴근 다시 확인"));
        tap(stale, "메뉴");
        assertTrue(shows(stale, "다시 로그인해 주세요."));

        // Second half uses a fresh connected account; each tap flips the button label once the
        // server confirms, and the latest toast names the recorded action.
        MainActivity main = connected("GRAND01");
        waitFor(() -> shows(main, "출근하기"));
        tap(main, "출근하기");
        waitFor(() -> shows(main, "퇴근하기"));
        assertEquals("출근이 기록되었습니다.", ShadowToast.getTextOfLatestToast());
        tap(main, "퇴근하기");
        waitFor(() -> shows(main, "출근하기"));
        assertEquals("퇴근이 기록되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Makes the shadow WifiManager report this SSID, BSSID and network id as the current
     * connection, which is what the Wi-Fi check reads.
     */
    private WifiInfo wifi(String ssid, String bssid, int network) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(network);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        return info;
    }

    /**
     * For HARBOR02 the clock-in tap first requests both location permissions with request code
     * 102, and the clock-in is recorded only after that request is answered.
     */
    @Test public void clocksInOnTheCompanyWifiAfterAskingForLocation() throws Exception {
        MainActivity main = connected("HARBOR02");
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        wifi("Harbor-Staff", "02:1A:11:F0:00:01", 3);
        waitFor(() -> shows(main, "출근하기"));
        tap(main, "출근하기");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not answer permission requests, so the test grants the permissions and
        // calls the callback itself with the permissions that were asked for.
        main.onRequestPermissionsResult(102, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shows(main, "퇴근하기"));

        // With an unreadable connection the clock-out is refused; the menu then shows what to
        // check and that this company uses the Wi-Fi mode.
        wifi("<unknown ssid>", "02:00:00:00:00:00", -1);
        tap(main, "퇴근하기");
        tap(main, "메뉴");
        assertTrue(shows(main, "회사 Wi-Fi 연결과 정확한 위치 권한을 확인해 주세요."));
        assertTrue(shows(main, "출퇴근 확인 · 회사 Wi-Fi 확인"));
        tap(main, "전화");
        // Harbor-Guest is refused as well; the refusal arrives asynchronously as a toast, so the
        // test polls the latest toast text.
        wifi("Harbor-Guest", "02:1a:11:f0:00:99", 4);
        tap(main, "퇴근하기");
        waitFor(() -> "회사 Wi-Fi에 연결된 상태에서 다시 시도해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Builds a GPS fix with 20 m accuracy, stamped with the current wall time and elapsed-realtime
     * clock.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * The tap waits for a fix; the first one lies about 1.1 km from the second (0.0101 degrees of
     * latitude is about 1.12 km), outside the site, and produces the out-of-radius toast, while
     * the second re-enables the button so a second tap clocks in.
     */
    @Test public void clocksInWithinTheSiteByGps() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = connected("GARDEN03");
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        waitFor(() -> shows(main, "출근하기"));
        tap(main, "출근하기");
        location.simulateLocation(fix(33.51, 126.53));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("근무지 반경 밖입니다."));
        location.simulateLocation(fix(33.4999, 126.5315));
        waitFor(() -> shows(main, "출근하기") && find(main, "출근하기").isEnabled());
        tap(main, "출근하기");
        waitFor(() -> shows(main, "퇴근하기"));
    }

    /**
     * Formats an ISO time with offset as Seoul local time with a Korean weekday, so an instant at
     * 00:30Z appears with 09:30 in the HH:mm part, as UTC+9.
     */
    private static String seoul(String iso) {
        return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.of("Asia/Seoul"))
                .format(DateTimeFormatter.ofPattern("MM.dd(E) HH:mm", Locale.KOREA));
    }

    @Test public void showsTheWorkHistoryByMonth() throws Exception {
        // Three API calls leave one finished shift and one still open; the test reads record 0 of
        // the month listing as the finished one, so the server must list it first.
        String token = storedSession("GRAND01").getString("token");
        AccountApi.request(app, "/v1/attendance/clock-in", new JSONObject(), token);
        AccountApi.request(app, "/v1/attendance/clock-out", new JSONObject(), token);
        AccountApi.request(app, "/v1/attendance/clock-in", new JSONObject(), token);
        YearMonth month = YearMonth.now(ZoneId.of("Asia/Seoul"));
        JSONObject done = AccountApi.request(app, "/v1/attendance?month=" + month, null, token)
                .getJSONArray("records").getJSONObject(0);
        MainActivity main = launch().get();
        tap(main, "근무기록");
        waitFor(() -> shows(main, "근무 중"));
        assertTrue(shows(main, month.toString()));
        // Both clock times fall within moments of each other, so the month total shows zero hours
        // and zero minutes.
        assertTrue(shows(main, "이번 달 누적  0시간 0분"));
        assertTrue(shows(main, "출근  " + seoul(done.getString("clock_in"))));
        assertTrue(shows(main, "퇴근  " + seoul(done.getString("clock_out"))));
        // Going back shows an empty earlier month; two steps forward land one month past the
        // current one, which is empty as well.
        tap(main, "이전 달");
        waitFor(() -> shows(main, "이 달의 근무기록이 없습니다."));
        assertTrue(shows(main, month.minusMonths(1).toString()));
        tap(main, "다음 달");
        tap(main, "다음 달");
        waitFor(() -> shows(main, month.plusMonths(1).toString()) && shows(main, "이 달의 근무기록이 없습니다."));
    }

    @Test public void menuShowsTheAccountAndKeepsItsSettings() throws Exception {
        MainActivity main = connected("GRAND01");
        waitFor(() -> shows(main, "출근하기"));
        tap(main, "메뉴");
        assertTrue(shows(main, "김민지 · 내선 " + extension(main)));
        assertTrue(shows(main, "출퇴근 확인 · 버튼으로 기록"));
        // The full-screen alert item must open the system screen for the app's full-screen intent
        // permission.
        tap(main, "전체 화면 알림 허용");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).getNextStartedActivity().getAction());

        // Clocks in through the API behind the app's back; the refresh item has to pick that up so
        // the phone screen shows the clock-out button after going back.
        AccountApi.request(app, "/v1/attendance/clock-in", new JSONObject(), SessionVault.load(app).getString("token"));
        tap(main, "근무 상태 새로고침");
        main.onBackPressed();
        waitFor(() -> shows(main, "퇴근하기"));

        tap(main, "메뉴");
        // The switch starts checked, so the navigation bar starts hidden; each click flips both
        // SystemNavigation's stored setting and the window's requested navigation-bar visibility.
        Switch hide = (Switch) find(main, "하단 시스템 버튼 숨기기");
        assertTrue(hide.isChecked());
        hide.performClick();
        assertFalse(SystemNavigation.hidden(app));
        int visible = main.getWindow().getInsetsController().getRequestedVisibleTypes();
        assertTrue((visible & WindowInsets.Type.navigationBars()) != 0);
        hide.performClick();
        visible = main.getWindow().getInsetsController().getRequestedVisibleTypes();
        assertEquals(0, visible & WindowInsets.Type.navigationBars());
    }
}
