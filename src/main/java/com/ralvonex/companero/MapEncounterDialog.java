/*
 * Builds a themed encounter dialog entirely in code: a header with the region and a close button,
 * a portrait beside its labels, and two full-width actions. The constructor decides between the
 * player's own Noemon, read from CloudStateStore, and a resident looked up by id, and the name,
 * region, portrait, labels and second action all follow that choice. Every action goes through
 * act, and onStart sizes, centres and dims the window each time the dialog is shown.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A Noemon met on the world map: "companion" is the player's own, any other id a resident of
 * ResidentCatalog. Its dossier is always offered; a resident can be fought and the own Noemon
 * talked to. Each action closes the dialog before the caller's runnable runs.
 */
final class MapEncounterDialog extends Dialog {
    /**
     * Palette: background, panel, text, muted text and the mint accent used for labels and the
     * main action.
     */
    private static final int BG = Color.rgb(8, 27, 41);
    private static final int PANEL = Color.rgb(13, 39, 54);
    private static final int TEXT = Color.rgb(240, 248, 255);
    private static final int MUTED = Color.rgb(167, 193, 206);
    private static final int MINT = Color.rgb(120, 243, 209);
    /**
     * The host activity supplies the context for every view and the display width used in onStart.
     */
    private final Activity activity;
    /** Kept so the host can reopen the same encounter after a restart. */
    final String residentId;

    MapEncounterDialog(Activity activity, CloudStateStore cloud, String residentId, Runnable dossier, Runnable battle, Runnable talk) {
        super(activity);
        this.activity = activity;
        this.residentId = residentId;
        // The literal id "companion" selects the player's own Noemon; resident then stays null and
        // is read only on the other branches.
        boolean own = "companion".equals(residentId);
        JSONObject resident = own ? null : ResidentCatalog.find(activity, residentId);
        // Dialog requires window features to be requested before content is set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        String name = own ? cloud.companionName() : resident.optString("name");
        // The region comes from the player's position for the own Noemon and from the resident's
        // data otherwise; both go through regionName.
        String region = ResidentCatalog.regionName(own ? ResidentCatalog.playerRegion(cloud) : ResidentCatalog.region(cloud, resident));

        LinearLayout root = column();
        root.setPadding(dp(16), dp(10), dp(16), dp(14));
        root.setBackground(surface(BG));
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the title all the space left of the fixed 48 dp close
        // button.
        head.addView(text("ENCUENTRO · " + region.toUpperCase(Locale.ROOT), 13, MINT, true), new LinearLayout.LayoutParams(0, -2, 1));
        Button close = button("×", PANEL, TEXT, this::dismiss);
        close.setTextSize(26);
        close.setContentDescription("Cerrar encuentro");
        head.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(head);

        LinearLayout hero = new LinearLayout(activity);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(0, dp(6), 0, dp(10));
        // The own Noemon is drawn from its companion id and form, a resident from its catalog
        // object.
        View portrait = own ? new NoemonPortraitView(activity, cloud.companionId(), cloud.form(), 2) : new ResidentPortraitView(activity, resident);
        portrait.setContentDescription(name);
        hero.addView(portrait, new LinearLayout.LayoutParams(dp(96), dp(104)));
        LinearLayout labels = column();
        labels.setPadding(dp(12), 0, 0, 0);
        // Residents show their kind, falling back to tier when kind is absent.
        labels.addView(text(own ? "TU NOEMON" : resident.optString("kind", resident.optString("tier")).toUpperCase(Locale.ROOT), 12, MINT, true));
        labels.addView(text(name, 24, TEXT, true));
        labels.addView(text((own ? "Está en " : "Vive en ") + region, 15, TEXT, false));
        String detail = own ? WorldScreen.mind(cloud, "thought", "Te espera para seguir juntos.") : resident.optString("description");
        // An empty detail adds no line, so a resident without a description shows only name and
        // region.
        if (!detail.isEmpty()) labels.addView(text(detail, 14, MUTED, false));
        hero.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(hero);

        // The dossier button is added in both cases; only the second button depends on own.
        root.addView(button("Ver ficha", MINT, BG, () -> act(dossier)), new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(-1, dp(48));
        second.topMargin = dp(8);
        if (own) root.addView(button("Hablar con " + name, PANEL, TEXT, () -> act(talk)), second);
        else root.addView(button("Combatir contra " + name, PANEL, TEXT, () -> act(battle)), second);
        setContentView(root);
    }

    private void act(Runnable action) {
        // Dismissing before running means the dialog is already closing when the action opens its
        // screen.
        dismiss();
        action.run();
    }

    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) return;
        // A transparent window background lets the rounded corners of the root surface show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dims the content behind the dialog to 72 percent.
        window.setDimAmount(0.72f);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Width is the smaller of dp(460) and the screen width minus dp(24); on a screen narrower
        // than dp(484) the centred dialog keeps dp(12) free on each side. Height wraps the
        // content.
        window.setLayout(Math.min(dp(460), width - dp(24)), -2);
        window.setGravity(Gravity.CENTER);
        // The dialog has its own window, so the sticky immersive flags are applied to it too.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setPadding(0, dp(2), 0, dp(3));
        return view;
    }

    private Button button(String value, int fill, int color, Runnable action) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(15);
        // Keeps labels as written instead of the theme's uppercase.
        button.setAllCaps(false);
        button.setTextColor(color);
        button.setBackground(surface(fill));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private GradientDrawable surface(int color) {
        // Every surface shares the translucent border and radius 16; only the fill differs.
        return NoemonUi.surface(activity, color, Color.argb(80, 109, 169, 180), 16);
    }

    private int dp(int value) {
        return NoemonUi.dp(activity, value);
    }
}
