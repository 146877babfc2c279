/*
 * Builds a six-button battle pad in a 3×4 grid sized from the screen height. Each click reports
 * its slot index (0..5) to the Listener. `attach` then pins the pad to a parent's bottom-right
 * corner. Sizes are kept in dp and converted to pixels with the display density.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

/** Six-button A/B/X/Y/L/R battle pad. */
final class BattlePad extends FrameLayout {
    interface Listener { void press(int slot); }

    /**
     * These sizes are in dp and include a 3 dp gap after the last column and row. `attach`
     * converts them to pixels.
     */
    final int widthDp;
    final int heightDp;
    final Button[] buttons = new Button[6];

    /** Builds six buttons sized from the screen height. */
    BattlePad(Activity activity, String tagPrefix, Listener listener) {
        super(activity);
        // Each button side is a quarter of the screen height minus 70 dp, clamped to 40..48 dp.
        // For a 360 dp screen, 290/4 is 72, which clamps to 48, so step is 51 and the pad is
        // 153×204 dp. For a 200 dp screen, 130/4 is 32, which clamps to 40.
        int usableHeight = activity.getResources().getConfiguration().screenHeightDp - 70;
        int side = Math.max(40, Math.min(48, usableHeight / 4));
        int step = side + 3;
        widthDp = step * 3;
        heightDp = step * 4;
        int[] strokes = {0xFFF0839C, 0xFFFFD783, 0xFF78CAFF, 0xFF8CF0C5, 0xFFC2B2FF, 0xFFC2B2FF};
        // These are {column, row} grid cells for each index in KEYS order. The first four form a
        // diamond in rows 1..3, and the last two sit in the top corners.
        int[][] slots = {{1, 3}, {2, 2}, {0, 2}, {1, 1}, {0, 0}, {2, 0}};
        setContentDescription("Mando Noemon: A, B, X, Y, L y R");
        for (int index = 0; index < 6; index++) {
            final int buttonIndex = index;
            Button button = new Button(activity);
            buttons[index] = button;
            button.setText(BattleCatalogue.KEYS[index]);
            // The tag is the prefix plus the key text, so different pads can tell their buttons
            // apart.
            button.setTag(tagPrefix + BattleCatalogue.KEYS[index]);
            button.setAllCaps(false); button.setPadding(0, 0, 0, 0);
            button.setMinWidth(0); button.setMinHeight(0); button.setMinimumWidth(0); button.setMinimumHeight(0);
            button.setTextSize(index < 4 ? 20 : 16); button.setTypeface(null, android.graphics.Typeface.BOLD); button.setTextColor(strokes[index]);
            GradientDrawable face = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xED48666C, 0xED173644, 0xF0061723});
            // The first four buttons get a 40 dp corner radius and 20 sp text. The last two are
            // squarer, with a 12 dp radius and 16 sp text.
            face.setStroke(dp(1), strokes[index]); face.setCornerRadius(dp(index < 4 ? 40 : 12));
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x66BEFFE5), face, null));
            button.setElevation(dp(4));
            // `buttonIndex` is a final copy, so each lambda reports its own slot rather than the
            // loop's last value.
            button.setOnClickListener(ignored -> listener.press(buttonIndex));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(side), dp(side));
            params.leftMargin = dp(slots[index][0] * step); params.topMargin = dp(slots[index][1] * step); addView(button, params);
        }
    }

    /** Anchors the pad in the parent's bottom-right corner. */
    void attach(FrameLayout parent) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(widthDp), dp(heightDp), Gravity.END | Gravity.BOTTOM); params.setMargins(0, 0, dp(18), dp(8));
        parent.addView(this, params);
    }

    /**
     * Converts dp to pixels by rounding value × density. For example, 48 dp at density 2.75 gives
     * 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
