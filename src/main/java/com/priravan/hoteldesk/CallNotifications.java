package com.priravan.hoteldesk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.core.Call;

final class CallNotifications {
    /**
     * Once a channel exists, the user owns its importance and sound, so the app cannot change them
     * later under the same ID.
     */
    static final String CHANNEL = "incoming-v2";
    static final String MISSED_CHANNEL = "missed-v1";
    static final String SERVICE_CHANNEL = "connection-v2";
    static final String OPEN = "com.priravan.hoteldesk.OPEN_CALL";
    static final String ANSWER = "com.priravan.hoteldesk.ANSWER";
    static final String DECLINE = "com.priravan.hoteldesk.DECLINE";
    /**
     * CallActionReceiver reads this extra to match a decline against the current call.
     */
    static final String EXTRA_CALL = "call_token";
    static final int ID = 11;
    /**
     * MISSED_ID is also the request code of the missed-call tap intent, which keeps it apart from
     * the service one that uses 0.
     */
    static final int MISSED_ID = 12;

    /**
     * Creating a channel that already exists only updates its name and description, so calling
     * this each time is harmless.
     */
    static void createServiceChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL, "전화 서비스",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("백그라운드 통화 기능에 필요한 조용한 시스템 알림입니다.");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Different request codes keep the PendingIntents separate. FLAG_UPDATE_CURRENT replaces the
     * extras of a matching one, and SINGLE_TOP reuses a MainActivity already on top.
     */
    private static PendingIntent mainScreen(Context context, int requestCode) {
        Intent launch = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * setWhen(0) together with setShowWhen(false) hides the timestamp on this ongoing
     * notification.
     */
    static Notification service(Context context) {
        createServiceChannel(context);
        return new Notification.Builder(context, SERVICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_phone)
                .setContentTitle("전화 서비스")
                .setContentText("백그라운드 통화 기능")
                .setContentIntent(mainScreen(context, 0))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setWhen(0)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setLocalOnly(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Only incoming calls with Missed status count; an unanswered outgoing call does not.
     */
    static boolean isMissed(Call.Dir direction, Call.Status status) {
        return direction == Call.Dir.Incoming && status == Call.Status.Missed;
    }

    /**
     * The channel is created again on each call: it is silent and visible on the lock screen. The
     * notification goes away when tapped.
     */
    static Notification missed(Context context, String callerName) {
        NotificationChannel channel = new NotificationChannel(MISSED_CHANNEL, "부재중 전화",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(context, MISSED_CHANNEL)
                .setSmallIcon(R.drawable.ic_phone)
                .setContentTitle(callerName + " 부재중 전화")
                .setContentText("눌러서 전화 화면 열기")
                .setContentIntent(mainScreen(context, MISSED_ID))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setLocalOnly(true);
        // The missed-call category exists from API 31; earlier versions fall back to the call
        // category.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setCategory(Notification.CATEGORY_MISSED_CALL);
        } else {
            builder.setCategory(Notification.CATEGORY_CALL);
        }
        return builder.build();
    }

    static void clearMissed(Context context) {
        context.getSystemService(NotificationManager.class).cancel(MISSED_ID);
    }

    /**
     * Builds the key as "host:port/username", for example "pbx:5060/101". A missing port gives 0,
     * and a missing account or "sip" object gives an empty key. Any change from the stored key
     * clears the missed-call notification before the new key is saved.
     */
    static void prepareSession(Context context, JSONObject account) {
        JSONObject sip = account == null ? null : account.optJSONObject("sip");
        String owner = sip == null ? "" : sip.optString("host") + ":" + sip.optInt("port")
                + "/" + sip.optString("username");
        android.content.SharedPreferences preferences = context.getSharedPreferences(
                "call-alert-owner", Context.MODE_PRIVATE);
        if (!owner.equals(preferences.getString("owner", ""))) clearMissed(context);
        preferences.edit().putString("owner", owner).apply();
    }

    static String callerLabel(JSONObject account, String address, String username) {
        // Control characters are removed and whitespace trimmed, so a null or blank address leaves
        // an empty number.
        String number = address == null ? "" : address.replaceAll("[\\p{Cntrl}]", "").trim();
        JSONArray directory = account == null ? null : account.optJSONArray("directory");
        if (directory != null) {
            for (int index = 0; index < directory.length(); index += 1) {
                JSONObject entry = directory.optJSONObject(index);
                // A number listed in the directory gets the room suffix, so "305" becomes "305호실".
                if (entry != null && !number.isEmpty() && number.equals(entry.optString("number"))) {
                    return number + "호실";
                }
            }
        }
        // Other numbers show as extensions cut to 32 characters. With no number, the username is
        // used, cut to 60 characters, or a fixed no-caller text when that is empty too.
        if (!number.isEmpty()) return "내선 " + number.substring(0, Math.min(number.length(), 32));

        String name = username == null ? "" : username.replaceAll("[\\p{Cntrl}]", "").trim();
        if (name.isEmpty()) return "발신자 정보 없음";
        return name.substring(0, Math.min(name.length(), 60));
    }

    static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, "수신 전화 · 잠금화면",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("호실과 받기·거절 버튼을 표시합니다.");
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private static Intent callIntent(Context context, Class<?> target, String action, String callId) {
        android.net.Uri uri = new android.net.Uri.Builder()
                .scheme("hoteldesk").authority("call").appendPath(callId).appendPath(action).build();
        return new Intent(context, target).setAction(action).setData(uri).putExtra(EXTRA_CALL, callId);
    }

    private static PendingIntent screen(Context context, String action, String callId) {
        Intent full = callIntent(context, IncomingCallActivity.class, action, callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The action's hash code gives OPEN and ANSWER different request codes.
        return PendingIntent.getActivity(context, action.hashCode(), full,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent decline(Context context, String callId) {
        return PendingIntent.getBroadcast(context, 32,
                callIntent(context, CallActionReceiver.class, DECLINE, callId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static Notification incoming(Context context, String callerName, String callId) {
        createChannel(context);
        PendingIntent open = screen(context, OPEN, callId);
        PendingIntent answer = screen(context, ANSWER, callId);
        PendingIntent hangup = decline(context, callId);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_phone)
                .setContentTitle(callerName + "에서 전화가 왔습니다")
                .setContentText("받기 또는 거절을 선택하세요")
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true);
        // CallStyle, from API 31, places decline and answer as the standard call buttons; earlier
        // versions get two plain actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(Notification.CallStyle.forIncomingCall(
                    new Person.Builder().setName(callerName).setImportant(true).build(), hangup, answer));
        } else {
            builder.addAction(new Notification.Action.Builder(null, "받기", answer).build())
                    .addAction(new Notification.Action.Builder(null, "거절", hangup).build());
        }
        return builder.build();
    }

    static boolean notificationsAllowed(Context context) {
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static boolean channelAllowed(Context context) {
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(CHANNEL);
        // Returns false before the channel is first created, or after the user lowers its
        // importance.
        return channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }

    static boolean fullScreenAllowed(Context context) {
        // Before API 34 full-screen intents need no separate grant, so this counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
    }

    static Intent notificationSettings(Context context) {
        return new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }

    static Intent channelSettings(Context context) {
        return new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, CHANNEL);
    }

    static Intent fullScreenSettings(Context context) {
        // From API 34 this opens the app's full-screen intent permission page; earlier versions
        // open the incoming channel's settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    android.net.Uri.parse("package:" + context.getPackageName()));
        }
        return channelSettings(context);
    }

    private CallNotifications() {}
}
