/*
 * Puts an activity's window into full-screen immersive mode, using the insets controller from API
 * 30 on and the older system-UI flags before that.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Hides the system bars the way DossierDialog does, swiping shows them for a moment. */
final class ImmersiveMode {
  private ImmersiveMode() {}

  static void apply(Activity activity) {
    // Without a window there is no decor view to change, so the call does nothing.
    if (activity.getWindow() == null) return;
    View decor = activity.getWindow().getDecorView();
    if (Build.VERSION.SDK_INT >= 30) {
      // The controller can be null, and then the bars are left as they are.
      WindowInsetsController controller = decor.getWindowInsetsController();
      // Transient bars reappear on a swipe and hide again by themselves, like the sticky immersive
      // flag below API 30.
      if (controller != null) { controller.hide(WindowInsets.Type.systemBars()); controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
    } else decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }
}
