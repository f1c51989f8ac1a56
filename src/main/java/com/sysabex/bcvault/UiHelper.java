/*
 * Static helper, never instantiated, that puts an activity's window into immersive mode through
 * the WindowInsetsController API, which is why the method needs API 30.
 */
package com.sysabex.bcvault;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.annotation.RequiresApi;

public final class UiHelper {

    private UiHelper() {
    }

    // Full screen: the status and navigation bars are hidden
    // and a swipe shows them for a moment.
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void enableImmersive(Activity activity) {
        Window window = activity.getWindow();
        // Lets the content lay out under the bars, so hiding them does not leave empty insets
        // behind.
        window.setDecorFitsSystemWindows(false);

        WindowInsetsController controller =
                window.getDecorView().getWindowInsetsController();
        controller.hide(WindowInsets.Type.statusBars()
                | WindowInsets.Type.navigationBars());
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
