/*
 * Builds the styled pieces of the code-built screens. A button is bold and not capitalised, sits
 * on a rounded outlined surface, and runs the given action when clicked. Every size and corner
 * radius passes through dp, so the screens scale with the display density.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

/** Shared pieces of the hand-built screens: buttons, dp and rounded surfaces. */
final class NoemonUi {
  private NoemonUi() {}

  static Button button(Context context, String label, Runnable action) {
    Button button = new Button(context);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextColor(Color.rgb(120, 243, 209));
    button.setBackground(surface(context, Color.rgb(18, 48, 65), Color.argb(35, 150, 225, 235), 17));
    button.setPadding(dp(context, 13), 0, dp(context, 13), 0);
    button.setOnClickListener(v -> action.run());
    return button;
  }

  static int dp(Context context, int value) {
    // The scaled value is rounded, so 13 dp gives 26 px at density 2.0 and 20 px at density 1.5,
    // where 19.5 rounds up.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static GradientDrawable surface(Context context, int fill, int stroke, int radius) {
    GradientDrawable drawable = surface(context, fill, radius);
    // The outline is always one dp wide, drawn on the same rounded fill that the two-argument
    // surface returns.
    drawable.setStroke(dp(context, 1), stroke);
    return drawable;
  }

  static GradientDrawable surface(Context context, int fill, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(context, radius));
    return drawable;
  }
}
