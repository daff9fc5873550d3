/*
 * Handles the decline action from the incoming-call notification. It hangs up through the running
 * PhoneService only when the intent's call token matches the current call and the call is flagged
 * incoming; otherwise it does nothing.
 */
package com.priravan.hoteldesk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        PhoneService service = PhoneService.instance;
        if (CallNotifications.DECLINE.equals(intent.getAction()) && service != null
                && service.matchesCall(intent.getStringExtra(CallNotifications.EXTRA_CALL))
                && PhoneService.incoming) {
            service.hangup();
        }
    }
}
