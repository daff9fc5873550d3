/*
 * Persists whether the navigation bar should be hidden and applies that choice to an activity's
 * window. The flag lives in the private "appearance" preferences and defaults to hidden when it
 * was never set. setHidden stores the new value and applies it at once. apply always reads the
 * stored flag, so callers can reapply the current choice without knowing its value.
 */
package com.priravan.hoteldesk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

final class SystemNavigation {
    private SystemNavigation() {}

    static boolean hidden(Context context) {
        return context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean("hide_navigation", true);
    }

    static void setHidden(Activity activity, boolean value) {
        activity.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("hide_navigation", value)
                .apply();
        // SharedPreferences.apply updates the in-memory value before it writes to disk, so the
        // apply call here already reads the new value.
        apply(activity);
    }

    static void apply(Activity activity) {
        boolean hidden = hidden(activity);

        // Android 11 and newer use the insets controller. Bars hidden this way reappear briefly
        // when the user swipes from the screen edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            // If the window has no controller yet, the method returns and changes nothing.
            if (controller == null) return;

            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
            if (hidden) controller.hide(WindowInsets.Type.navigationBars());
            else controller.show(WindowInsets.Type.navigationBars());
            return;
        }

        View decor = activity.getWindow().getDecorView();
        // Older versions edit the decor view's flag bits, starting from the current value so that
        // unrelated flags survive. Hiding sets the three navigation flags and showing clears only
        // those three.
        int visibility = decor.getSystemUiVisibility();
        if (hidden) {
            visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            visibility &= ~(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
        decor.setSystemUiVisibility(visibility);
    }
}
