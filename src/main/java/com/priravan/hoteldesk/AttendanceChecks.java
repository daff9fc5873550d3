/*
 * Gathers the evidence an attendance check needs and reports it through Result, either ready with
 * a JSON payload or failed with a user-facing message. The attendance JSON's "mode" picks the
 * path. "button" needs no data, "wifi" reports the connected network's SSID and BSSID, and any
 * other mode reports a location. A location comes from a recent cached fix when one is accurate
 * enough, or else from one new request with a 20-second timeout. The asynchronous callbacks and
 * timeouts all run on the main thread, and a one-element flag array lets whichever arrives first
 * win while the later one does nothing.
 */
package com.priravan.hoteldesk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONObject;

final class AttendanceChecks {
    interface Result {
        void ready(JSONObject data);

        void failed(String reason);
    }

    /**
     * The outcome may arrive later on the main thread instead of before this method returns.
     */
    static void collect(Activity activity, JSONObject attendance, Result result) {
        // A missing mode counts as "button", which succeeds at once with an empty object and needs
        // no permission.
        String mode = attendance.optString("mode", "button");
        if (mode.equals("button")) {
            result.ready(new JSONObject());
            return;
        }
        // This check comes before the Wi-Fi branch, so Wi-Fi mode also needs precise location
        // permission.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result.failed("출퇴근 확인을 위해 정확한 위치 권한을 허용해 주세요.");
            return;
        }
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Before API 28 location counts as on if either the GPS or the network provider is
        // enabled.
        boolean enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? locations.isLocationEnabled()
                : locations.isProviderEnabled(LocationManager.GPS_PROVIDER) || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!enabled) {
            result.failed("휴대폰 위치 기능을 켠 뒤 다시 눌러 주세요.");
            return;
        }
        if (mode.equals("wifi")) {
            WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager == null ? null : manager.getConnectionInfo();
            String ssid = info == null ? null : info.getSSID();
            String bssid = info == null ? null : info.getBSSID();
            // The platform wraps UTF-8 names in quotes, so a value of "\"Lobby\"" becomes Lobby.
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // An SSID or BSSID is required only when the attendance JSON lists at least one
            // allowed value for it.
            boolean needsSsid = attendance.optJSONArray("wifi_ssids") != null
                    && attendance.optJSONArray("wifi_ssids").length() > 0;
            boolean needsBssid = attendance.optJSONArray("wifi_bssids") != null
                    && attendance.optJSONArray("wifi_bssids").length() > 0;
            // A network id of -1 means no network is connected, and the two literal values are the
            // platform's placeholders when the identity is hidden.
            if (info == null || info.getNetworkId() == -1
                    || (needsSsid && (ssid == null || ssid.equals("<unknown ssid>")))
                    || (needsBssid && (bssid == null || bssid.equals("02:00:00:00:00:00")))) {
                result.failed("회사 Wi-Fi 연결과 정확한 위치 권한을 확인해 주세요.");
                return;
            }
            try {
                JSONObject data = new JSONObject();
                // No matching against the allowed lists happens here; only the observed values are
                // sent.
                if (ssid != null && !ssid.equals("<unknown ssid>")) data.put("wifi_ssid", ssid);
                if (bssid != null) data.put("wifi_bssid", bssid);
                result.ready(data);
            } catch (Exception e) {
                result.failed("Wi-Fi 정보를 확인하지 못했습니다.");
            }
            return;
        }
        Location cached = null;
        List<String> providers = locations.getProviders(true);
        // Keeps the most accurate fix that is under 60 seconds old. A negative age is rejected.
        // For example, fixes of 30 s at 25 m and 10 s at 40 m give the 25 m one, and a 70 s fix is
        // skipped.
        for (String provider : providers) {
            Location candidate = locations.getLastKnownLocation(provider);
            if (candidate != null
                    && SystemClock.elapsedRealtimeNanos() - candidate.getElapsedRealtimeNanos() >= 0
                    && SystemClock.elapsedRealtimeNanos() - candidate.getElapsedRealtimeNanos()
                    < 60L * 1_000_000_000L
                    && candidate.hasAccuracy()
                    && (cached == null || candidate.getAccuracy() < cached.getAccuracy())) {
                cached = candidate;
            }
        }
        // The threshold is never below 100 m: a radius of 50 gives 100, a missing radius gives
        // 200, and 300 gives 300.
        int allowedAccuracy = Math.max(100, attendance.optInt("radius_meters", 200));
        if (cached != null && cached.getAccuracy() <= allowedAccuracy) {
            deliver(cached, result);
            return;
        }
        // Prefers fused, then network, then GPS, among enabled providers only.
        String provider = providers.contains(LocationManager.FUSED_PROVIDER)
                ? LocationManager.FUSED_PROVIDER
                : providers.contains(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER
                : providers.contains(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) {
            result.failed("현재 위치를 확인할 수 없습니다. 위치 설정을 확인해 주세요.");
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.os.CancellationSignal signal = new android.os.CancellationSignal();
            // Only one of the timeout and the location callback takes effect. Both run on the main
            // thread, so the plain flag is enough.
            boolean[] done = {false};
            Runnable timeout = () -> {
                if (!done[0]) {
                    done[0] = true;
                    // Cancels the pending request; the done check in the callback still drops a
                    // late fix.
                    signal.cancel();
                    result.failed("위치 확인 시간이 초과되었습니다. 다시 눌러 주세요.");
                }
            };
            handler.postDelayed(timeout, 20_000);
            locations.getCurrentLocation(provider, signal, activity.getMainExecutor(), location -> {
                if (done[0]) return;
                done[0] = true;
                handler.removeCallbacks(timeout);
                if (location == null) result.failed("현재 위치를 확인하지 못했습니다.");
                else deliver(location, result);
            });
            return;
        }

        // Before API 30 a single update is requested. The listener is removed on either outcome so
        // it cannot fire after the timeout.
        boolean[] finished = {false};
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (finished[0]) return;
                finished[0] = true;
                locations.removeUpdates(this);
                deliver(location, result);
            }

            @Override
            public void onStatusChanged(String name, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String name) {}

            @Override
            public void onProviderDisabled(String name) {}
        };
        locations.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (!finished[0]) {
                finished[0] = true;
                locations.removeUpdates(listener);
                result.failed("위치 확인 시간이 초과되었습니다. 다시 눌러 주세요.");
            }
        }, 20_000);
    }

    /**
     * Fails when the fix has no accuracy. location_time is in seconds with a fraction, so a time
     * of 1,234,567 ms becomes 1234.567.
     */
    private static void deliver(Location location, Result result) {
        try {
            if (!location.hasAccuracy()) {
                result.failed("위치 정확도를 확인하지 못했습니다.");
                return;
            }
            JSONObject data = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy_meters", location.getAccuracy())
                    .put("location_time", location.getTime() / 1000.0);
            result.ready(data);
        } catch (Exception e) {
            // JSONObject.put throws for NaN or infinite numbers, which ends here as a failure
            // message.
            result.failed("위치를 확인하지 못했습니다.");
        }
    }
}
