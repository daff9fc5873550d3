/*
 * Shows the current call full screen, over the lock screen, for the call whose token the launching
 * intent carries. Each new intent replaces the token, may answer the call when its action is the
 * answer action, and redraws. While resumed, the activity installs its refresh runnable as
 * PhoneService.callObserver, so every service publish redraws it. Each render rebuilds the whole
 * view tree from PhoneService's static fields and finishes the task once the token no longer
 * matches the service's tracked call.
 */
package com.priravan.hoteldesk;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Call screen shown over the lock screen for the current Linphone call. */
public final class IncomingCallActivity extends Activity {
    private static final int BG = Color.rgb(17, 34, 49);
    private static final int GREEN = Color.rgb(0, 139, 112);
    private static final int RED = Color.rgb(202, 59, 72);
    /**
     * Compared with PhoneService.callToken on every lookup; a missing or stale value makes the
     * screen close.
     */
    private String token;
    /**
     * Set in onDestroy so a refresh already posted to the main thread does nothing afterwards.
     */
    private boolean destroyed;
    /**
     * One fixed instance, so pause and destroy can tell whether the service still holds this
     * activity's observer.
     */
    private final Runnable refresh = this::render;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        token = getIntent().getStringExtra(CallNotifications.EXTRA_CALL);
        configureLockScreen();
        handleAction(getIntent());
        render();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the newest intent.
        setIntent(intent);
        token = intent.getStringExtra(CallNotifications.EXTRA_CALL);
        configureLockScreen();
        handleAction(intent);
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        SystemNavigation.apply(this);
        PhoneService.callObserver = refresh;
        render();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) SystemNavigation.apply(this);
    }

    @Override protected void onPause() {
        // Cleared only if still ours, leaving an observer installed by another screen in place.
        if (PhoneService.callObserver == refresh) PhoneService.callObserver = null;
        super.onPause();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        if (PhoneService.callObserver == refresh) PhoneService.callObserver = null;
        super.onDestroy();
    }

    private PhoneService currentCall() {
        PhoneService service = PhoneService.instance;
        // Null when the service is not running, has no call, or the call is a different one than
        // the token names.
        return service != null && service.matchesCall(token) ? service : null;
    }

    private void configureLockScreen() {
        // API 27 and later use the activity methods; older releases use the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    private void handleAction(Intent intent) {
        if (CallNotifications.ANSWER.equals(intent.getAction())) {
            // The action is rewritten so this same intent object is not taken as an answer request
            // a second time.
            intent.setAction(CallNotifications.OPEN);
            PhoneService service = currentCall();
            // Answers only while the call is still ringing in.
            if (service != null && PhoneService.incoming) service.answer();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = dp(topDp);
        parent.addView(child, layout);
    }

    private Button button(String label, int color) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(23);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(Color.WHITE);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(26));
        button.setBackground(drawable);
        button.setMinHeight(dp(82));
        return button;
    }

    private void render() {
        // A posted refresh can arrive after the activity began to close.
        if (destroyed || isFinishing()) return;
        if (currentCall() == null) { finishAndRemoveTask(); return; }
        boolean incoming = PhoneService.incoming;
        // The screen is kept on, and allowed to turn on, only while ringing; once the call is
        // answered or outgoing both are dropped.
        if (incoming) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setTurnScreenOn(incoming);
        else if (!incoming) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Each render discards the previous tree and its click listeners and builds a new one.
        ScrollView root = new ScrollView(this);
        root.setBackgroundColor(BG);
        root.setFillViewport(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(28), dp(48), dp(28), dp(42));
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // Once insets arrive, the fixed 48dp and 42dp padding is replaced by the system bar insets
        // plus 40dp and 32dp.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            page.setPadding(
                    dp(28),
                    insets.getSystemWindowInsetTop() + dp(40),
                    dp(28),
                    insets.getSystemWindowInsetBottom() + dp(32)
            );
            return insets;
        });

        add(page, text("호텔 데스크", 18, Color.rgb(173, 198, 213), true), 0);
        add(page, text(PhoneService.callerLabel, 48, Color.WHITE, true), 44);
        // A ringing call shows a fixed prompt; otherwise the service's status text.
        add(page, text(
                incoming ? "전화가 왔습니다" : PhoneService.status,
                21,
                Color.rgb(199, 215, 224),
                false
        ), 16);
        if (incoming) {
            LinearLayout actions = new LinearLayout(this);
            Button accept = button("받기", GREEN);
            Button reject = button("거절", RED);
            // Zero width with weight 1 on both splits the row equally; the reject button gives up
            // 16dp as left margin.
            LinearLayout.LayoutParams acceptLayout =
                    new LinearLayout.LayoutParams(0, dp(88), 1);
            LinearLayout.LayoutParams rejectLayout =
                    new LinearLayout.LayoutParams(0, dp(88), 1);
            rejectLayout.leftMargin = dp(16);
            actions.addView(accept, acceptLayout);
            actions.addView(reject, rejectLayout);
            add(page, actions, 54);
            accept.setOnClickListener(v -> {
                // The call is looked up again at click time because it may have ended since this
                // view was built.
                PhoneService service = currentCall();
                if (service != null) service.answer();
            });
            reject.setOnClickListener(v -> {
                PhoneService service = currentCall();
                if (service != null) service.hangup();
            });
        } else {
            // Labels reflect the state at render time; a toggle publishes, the posted refresh
            // re-renders, and the label flips.
            Button mute = button(
                    PhoneService.muted ? "음소거 해제" : "음소거",
                    Color.rgb(49, 70, 86)
            );
            Button speaker = button(
                    PhoneService.speaker ? "스피커 끄기" : "스피커",
                    Color.rgb(49, 70, 86)
            );
            Button hangup = button("통화 종료", RED);
            add(page, mute, 38);
            add(page, speaker, 12);
            add(page, hangup, 24);
            mute.setOnClickListener(v -> {
                PhoneService service = currentCall();
                if (service != null) service.toggleMute();
            });
            speaker.setOnClickListener(v -> {
                PhoneService service = currentCall();
                if (service != null) service.toggleSpeaker();
            });
            hangup.setOnClickListener(v -> {
                PhoneService service = currentCall();
                if (service != null) service.hangup();
            });
        }
    }
}
