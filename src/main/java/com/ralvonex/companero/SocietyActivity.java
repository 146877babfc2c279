/*
 * Builds a scrolling list of residents in code. onCreate reads every entry from ResidentCatalog
 * and looks up each resident's current region through the CloudStateStore it creates. Each
 * resident gets a row with a portrait, a name, a kind and a region, and tapping the row calls
 * openDossier. At most one DossierDialog is held in the dossier field; its dismiss listener clears
 * the field and onDestroy dismisses it. ImmersiveMode is applied after the content is set, on
 * every resume and after a dossier closes.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/**
 * ARCMONIA, the living society of the Entremarea: every resident of ResidentCatalog (with the
 * expansion species the account has discovered) and the region it lives in now, read from the
 * saved world. A tap opens that resident's dossier.
 */
public final class SocietyActivity extends Activity {
    private static final int BG = 0xFF071923;
    private static final int PANEL = 0xFF142E3D;
    private static final int TEXT = 0xFFEFF7FF;
    private static final int MUTED = 0xFFA4BBCB;
    private static final int MINT = 0xFF78F3D1;
    /**
     * Created in onCreate before any row is built, because both the region lookups and each
     * dossier read it.
     */
    private CloudStateStore cloud;
    /**
     * Non-null only while a dialog opened here may still be showing; it is cleared on dismiss or
     * when showing fails.
     */
    private DossierDialog dossier;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        cloud = new CloudStateStore(this);
        LinearLayout root = column();
        root.setBackgroundColor(BG);
        root.setPadding(dp(14), dp(10), dp(14), 0);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = column();
        titles.addView(label("ARCMONIA", 11, MINT, true));
        titles.addView(label("Sociedad viva", 24, TEXT, true));
        // Zero width with weight 1 lets the titles take all the space left beside the 48 dp close
        // button.
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = NoemonUi.button(this, "×", this::finish);
        close.setTextSize(24);
        close.setContentDescription("Cerrar sociedad");
        top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top);

        ScrollView scroll = new ScrollView(this);
        LinearLayout body = column();
        body.setPadding(0, dp(8), 0, dp(16));
        List<JSONObject> residents = ResidentCatalog.all(this);
        // The count includes any null entries, which the loop below skips without adding a row.
        body.addView(label(residents.size() + " habitantes de la Entremarea y dónde viven ahora. Toca uno para abrir su ficha.", 14, MUTED, false));
        for (JSONObject resident : residents) {
            if (resident == null) continue;
            // The region is read once per row when the screen is built, so it does not change
            // while this screen stays open.
            String region = ResidentCatalog.regionName(ResidentCatalog.region(cloud, resident));
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(10), dp(12), dp(10));
            row.setBackground(NoemonUi.surface(this, PANEL, 16));
            row.addView(new ResidentPortraitView(this, resident), new LinearLayout.LayoutParams(dp(58), dp(58)));
            LinearLayout text = column();
            text.setPadding(dp(12), 0, 0, 0);
            text.addView(label(resident.optString("name"), 17, TEXT, true));
            // When the record has no kind, its tier is shown instead.
            text.addView(label(resident.optString("kind", resident.optString("tier")), 13, MUTED, false));
            text.addView(label("Vive en " + region, 13, MINT, false));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            // A screen reader announces the name and the region as one phrase for the whole
            // clickable row.
            row.setContentDescription(resident.optString("name") + ", vive en " + region + ". Abrir ficha.");
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(view -> openDossier(resident));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(10);
            body.addView(row, params);
        }
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the list fill what remains below the header and scroll
        // inside it.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        ImmersiveMode.apply(this);
    }

    @Override protected void onResume() { super.onResume(); ImmersiveMode.apply(this); }
    @Override protected void onDestroy() { if (dossier != null) dossier.dismiss(); super.onDestroy(); }

    /**
     * One dossier at a time, as on the main screen; a record the dialog cannot show gives a message.
     */
    private void openDossier(JSONObject resident) {
        // A second tap while a dossier is showing is ignored, so dialogs never stack.
        if (dossier != null && dossier.isShowing()) return;
        try {
            dossier = new DossierDialog(this, cloud, resident);
            // Clearing the field lets the next tap open a new dossier, and immersive mode is
            // applied again once the dialog is gone.
            dossier.setOnDismissListener(d -> { dossier = null; ImmersiveMode.apply(this); });
            dossier.show();
        } catch (Exception error) {
            // If construction or show throws, the field is reset so later taps are not blocked by
            // a dialog that never appeared.
            dossier = null;
            Toast.makeText(this, "No se pudo abrir la ficha.", Toast.LENGTH_SHORT).show();
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView label(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setPadding(0, dp(2), 0, dp(2));
        return view;
    }

    private int dp(int value) { return NoemonUi.dp(this, value); }
}
