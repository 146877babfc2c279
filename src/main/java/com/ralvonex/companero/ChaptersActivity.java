/*
 * Builds a header, a summary line and a scrolling list of species cards in code. render recomputes
 * everything from ExpansionCatalog on each call: the id list, the discovered count and the cards.
 * It runs once at creation with whatever discoveries are already kept, then again whenever the
 * chapter_journeys preferences change, which is how the answer of ExpansionCatalog.refresh reaches
 * the screen.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * The expansion species of ExpansionCatalog with their three forms, marking those the account has
 * discovered. With the boolean extra "candidates" it shows only ExpansionCatalog.starters(), the
 * species a new bond can start with. The discoveries are asked again from /api/chapters on open;
 * ExpansionCatalog keeps the answer in its preferences, and a change there redraws the list.
 */
public final class ChaptersActivity extends Activity {
    private static final int BG = 0xFF071923;
    private static final int PANEL = 0xFF142E3D;
    private static final int TEXT = 0xFFEFF7FF;
    private static final int MUTED = 0xFFA4BBCB;
    private static final int MINT = 0xFF78F3D1;
    private boolean candidates;
    private LinearLayout list;
    private TextView summary;
    private SharedPreferences journeys;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly; a change to any key
     * redraws the whole list.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (prefs, key) -> render();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Candidates mode changes the titles, the summary text and which ids are listed.
        candidates = getIntent().getBooleanExtra("candidates", false);
        LinearLayout root = column();
        root.setBackgroundColor(BG);
        root.setPadding(dp(14), dp(10), dp(14), 0);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = column();
        titles.addView(label(candidates ? "PRIMER ENCUENTRO" : "✦ CAPÍTULOS", 11, MINT, true));
        // The counts in the titles are fixed text, not taken from the data.
        titles.addView(label(candidates ? "Los 12 candidatos" : "24 nuevas especies", 24, TEXT, true));
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = NoemonUi.button(this, "×", this::finish);
        close.setTextSize(24);
        close.setContentDescription("Cerrar capítulos");
        top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top);
        summary = label("", 14, MUTED, false);
        root.addView(summary);
        ScrollView scroll = new ScrollView(this);
        list = column();
        list.setPadding(0, 0, 0, dp(16));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        ImmersiveMode.apply(this);
        render();
        journeys = getSharedPreferences("chapter_journeys", Context.MODE_PRIVATE);
        // The listener is registered before refresh starts, so an answer that changes the kept
        // discoveries redraws the list.
        journeys.registerOnSharedPreferenceChangeListener(changed);
        ExpansionCatalog.refresh(this);
    }

    @Override protected void onResume() { super.onResume(); ImmersiveMode.apply(this); }
    /**
     * Unregistered before destruction so later preference changes do not touch this activity's
     * views.
     */
    @Override protected void onDestroy() { journeys.unregisterOnSharedPreferenceChangeListener(changed); super.onDestroy(); }

    private void render() {
        Set<String> discovered = ExpansionCatalog.unlocked(this);
        List<String> ids = new ArrayList<>();
        // In candidates mode the order is that of starters(); otherwise it is the order of the
        // catalog's species array.
        if (candidates) for (String id : ExpansionCatalog.starters()) ids.add(id);
        else {
            JSONArray species = ExpansionCatalog.data.optJSONArray("species");
            for (int i = 0; species != null && i < species.length(); i++) ids.add(species.optJSONObject(i).optString("id"));
        }
        int found = 0;
        for (String id : ids) if (discovered.contains(id)) found++;
        // The count covers only listed ids: with 24 listed and 5 discovered it reads "5 de 24
        // descubiertas", with a hint to connect appended when no account is kept.
        summary.setText(candidates ? "Uno de ellos te elegirá según tu nombre."
                : found + " de " + ids.size() + " descubiertas" + (new CloudStateStore(this).isConnected() ? "" : " · conecta tu cuenta para registrar tus descubrimientos") + ".");
        // Old cards are removed first so repeated renders do not stack.
        list.removeAllViews();
        for (String id : ids) list.addView(card(id, discovered.contains(id)), spaced());
    }

    private LinearLayout card(String id, boolean found) {
        String name = EvolutionArt.name(id, "base");
        // Only ids that ExpansionCatalog finds count as expansion; the others get no kind and show
        // the original-species mark unless discovered.
        boolean expansion = ExpansionCatalog.find(id) != null;
        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(10), dp(10), dp(12), dp(10));
        card.setBackground(NoemonUi.surface(this, PANEL, found ? MINT : 0x33A4BBCB, 16));
        card.addView(new NoemonPortraitView(this, id, "base", 2), new LinearLayout.LayoutParams(dp(84), dp(92)));
        LinearLayout text = column();
        text.setPadding(dp(12), 0, 0, 0);
        // Built-in starters have no discovery to mark; expansion species are found or still hidden.
        String mark = found ? "✦ Descubierta" : expansion ? "Por descubrir" : "Especie original";
        text.addView(label(mark.toUpperCase(Locale.ROOT), 11, found ? MINT : MUTED, true));
        text.addView(label(name, 19, TEXT, true));
        // Element name, plus the catalog's kind for expansion species.
        text.addView(label(element(BattleMoves.element(id)) + (expansion ? " · " + ExpansionCatalog.find(id).optString("kind") : ""), 13, MUTED, false));
        // Names of the three later forms, in the order presence, fuga, legend.
        text.addView(label(EvolutionArt.name(id, "presence") + " · " + EvolutionArt.name(id, "fuga") + " · " + EvolutionArt.name(id, "legend"), 13, TEXT, false));
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // Accessibility services read the card as its name and mark.
        card.setContentDescription(name + ". " + mark + ".");
        return card;
    }

    /**
     * Any id not listed, including light, is shown as Luz.
     */
    private static String element(String id) {
        switch (id) {
            case "fire": return "Fuego";
            case "tide": return "Marea";
            case "storm": return "Tormenta";
            case "nature": return "Naturaleza";
            case "shadow": return "Sombra";
            case "metal": return "Metal";
            case "mist": return "Bruma";
            case "air": return "Aire";
            default: return "Luz";
        }
    }

    /**
     * Full width, content height, with 10 dp above each card.
     */
    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(10);
        return params;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Sizes are in sp; bold picks the bold default typeface.
     */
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
