/*
 * Fetches the mission list once on creation, stores every answer in private SharedPreferences and
 * draws one card per mission with a progress bar and its reward. The static cache and aura methods
 * let other code read the current aura colour without this screen open. A claim posts the mission
 * id, and the server's full new answer replaces the cached one and redraws every card. busy is
 * held around both requests so a second one cannot begin while one is pending.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Missions and rewards from /api/missions: each mission with its progress and reward, and a claim
 * for a finished one. The last answer is kept on the phone; the aura it grants rings the player's
 * fighter in the arenas. One request at a time.
 */
public final class MissionsActivity extends Activity {
    /** The aura before any answer, or while no reward grants one. */
    private static final int AURA = 0xFF78F3D1;
    private final NoemonApi api = new NoemonApi();
    private TextView status, auraName;
    private View auraSwatch;
    private LinearLayout cards;
    /**
     * Set while the first load or a claim is pending; claim returns at once while it is set.
     */
    private boolean busy;

    /**
     * Stores the whole answer as text under one key, replacing any earlier one.
     */
    static void cache(Context context, JSONObject value) { prefs(context).edit().putString("answer", value.toString()).apply(); }

    /** The "aura" colour (#RRGGBB) of the cached answer; the fixed aura without one. */
    static int aura(Context context) {
        String answer = prefs(context).getString("answer", null);
        // A missing answer, bad JSON, an absent "aura" key or an unparsable colour all yield AURA.
        try { return answer == null ? AURA : color(new JSONObject(answer).getString("aura")); } catch (Exception none) { return AURA; }
    }

    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("ralvonex_missions", Context.MODE_PRIVATE); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); LinearLayout root = col(); root.setBackgroundColor(0xFF081F2B);
        LinearLayout top = row(); top.setPadding(dp(12), dp(6), dp(6), 0); TextView title = text("Misiones y recompensas", 22, 0xFFEFF7FF); title.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = button("×", this::finish); close.setContentDescription("Cerrar misiones"); top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(44))); root.addView(top);
        ScrollView scroll = new ScrollView(this); LinearLayout body = col(); body.setPadding(dp(12), dp(6), dp(12), dp(16));
        body.addView(text("Combate, comparte el día y habla con tu Noemon. Cada misión cumplida da un aura que rodea a tu Noemon en la arena.", 15, 0xFFA4BCCB));
        LinearLayout aura = row(); aura.setPadding(dp(12), dp(10), dp(12), dp(10)); aura.setBackground(NoemonUi.surface(this, 0xFF102B3D, 0xFF284B60, 18));
        auraSwatch = new View(this); aura.addView(auraSwatch, new LinearLayout.LayoutParams(dp(26), dp(26)));
        auraName = text("Aura inicial", 16, 0xFFEFF7FF); auraName.setTypeface(Typeface.DEFAULT_BOLD); aura.addView(auraName, new LinearLayout.LayoutParams(0, -2, 1));
        // Runs only after both auraSwatch and auraName exist, since showAura sets both; it shows
        // the aura cached on an earlier visit before the network answers.
        showAura("Aura inicial"); body.addView(aura);
        status = text("Cargando misiones…", 14, 0xFFA4BCCB); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(status);
        cards = col(); body.addView(cards); scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root); ImmersiveMode.apply(this);
        // Covers the first load, so a claim started before it answers is ignored.
        busy = true;
        // A finishing screen ignores the answer; a failure leaves the cards empty with only the
        // error shown.
        api.request("/api/missions", null, (value, error) -> { busy = false; if (isFinishing()) return; if (value != null) { accept(value); status.setText("Reclama cada recompensa al completar su misión."); } else status.setText(error); });
    }

    @Override protected void onResume() { super.onResume(); ImmersiveMode.apply(this); }
    /**
     * Reapplied each time focus returns, in addition to onResume.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) ImmersiveMode.apply(this); }
    @Override protected void onDestroy() { api.close(); super.onDestroy(); }

    /** Every answer, loaded or after a claim, is cached before it is shown. */
    private void accept(JSONObject value) { cache(this, value); render(value); }

    private void claim(JSONObject mission) {
        if (busy) return; busy = true; status.setText("Reclamando…");
        JSONObject request = NoemonApi.body("action", "claim"); try { request.put("id", mission.optString("id")); } catch (Exception ignored) {}
        api.request("/api/missions", request, (value, error) -> {
            busy = false; if (isFinishing()) return;
            // The label comes from the mission captured when the button was made, not from the new
            // answer.
            if (value != null) { accept(value); status.setText("Recompensa reclamada: " + mission.optJSONObject("reward").optString("label") + "."); }
            else status.setText(error);
        });
    }

    private void render(JSONObject data) {
        // The aura name shows only when the answer has an aura key; the swatch colour is read back
        // from the cache that accept just wrote.
        showAura(data.has("aura") ? data.optString("auraName", "Aura") : "Aura inicial");
        cards.removeAllViews(); JSONArray missions = data.optJSONArray("missions");
        // An absent or empty list shows one notice and no cards.
        if (missions == null || missions.length() == 0) { cards.addView(text("No hay misiones por ahora.", 16, 0xFFEFF7FF)); return; }
        for (int index = 0; index < missions.length(); index++) {
            // Entries that are not objects are skipped; a missing reward becomes an empty object
            // so its lookups fall back to defaults.
            JSONObject mission = missions.optJSONObject(index); if (mission == null) continue;
            JSONObject reward = mission.optJSONObject("reward"); if (reward == null) reward = new JSONObject();
            // goal is at least 1 and progress is clamped to 0..goal, so both bar weights are
            // non-negative: goal 5 with progress 7 shows 5 / 5 and an empty remainder, goal 0
            // becomes 1.
            int goal = Math.max(1, mission.optInt("goal", 1)), progress = Math.max(0, Math.min(goal, mission.optInt("progress")));
            boolean claimed = mission.optBoolean("claimed"), complete = mission.optBoolean("complete");
            // Claimed missions get a darker card.
            LinearLayout card = col(); card.setPadding(dp(12), dp(10), dp(12), dp(12)); card.setBackground(NoemonUi.surface(this, claimed ? 0xFF0B2535 : 0xFF123746, 18));
            TextView name = text(mission.optString("title"), 19, 0xFFEFF7FF); name.setTypeface(Typeface.DEFAULT_BOLD); card.addView(name);
            card.addView(text(mission.optString("detail"), 14, 0xFFA4BCCB));
            // The bar is two weighted parts: done and still to do.
            LinearLayout bar = row(); bar.setBackground(NoemonUi.surface(this, 0xFF061524, 6)); bar.setClipToOutline(true);
            // A complete mission fills its part in gold, any other in mint.
            View done = new View(this); done.setBackground(NoemonUi.surface(this, complete ? 0xFFF7CA53 : 0xFF78F3D1, 6));
            // With progress 2 of goal 5, the done part takes 2/5 of the width and the empty part
            // 3/5.
            bar.addView(done, new LinearLayout.LayoutParams(0, -1, progress)); bar.addView(new View(this), new LinearLayout.LayoutParams(0, -1, goal - progress));
            LinearLayout.LayoutParams barP = new LinearLayout.LayoutParams(-1, dp(10)); barP.setMargins(dp(4), dp(6), dp(4), dp(2)); card.addView(bar, barP);
            card.addView(text(progress + " / " + goal, 13, 0xFF78F3D1));
            LinearLayout prize = row(); View swatch = new View(this); swatch.setBackground(NoemonUi.surface(this, color(reward.optString("aura")), 0x66FFFFFF, 9));
            prize.addView(swatch, new LinearLayout.LayoutParams(dp(18), dp(18))); prize.addView(text("Recompensa · " + reward.optString("label", "Aura"), 15, 0xFFFFDF91), new LinearLayout.LayoutParams(0, -2, 1));
            // Claimed is checked before complete, so a claimed mission never shows the claim
            // button again.
            if (claimed) prize.addView(text("Reclamada ✓", 14, 0xFF78F3D1));
            else if (complete) { Button take = button("Reclamar", () -> claim(mission)); take.setContentDescription("Reclamar " + reward.optString("label", "recompensa")); prize.addView(take, new LinearLayout.LayoutParams(-2, dp(42))); }
            else prize.addView(text("En curso", 14, 0xFFA4BCCB));
            card.addView(prize);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(12); cards.addView(card, params);
        }
    }

    /**
     * The swatch shows the cached aura whatever name is passed, so accept must cache before render
     * calls this.
     */
    private void showAura(String name) { auraSwatch.setBackground(NoemonUi.surface(this, aura(this), 0x66FFFFFF, 13)); auraName.setText("Tu aura · " + name); }
    /** A reward colour that does not parse is shown as the fixed aura. */
    private static int color(String value) { try { return Color.parseColor(value); } catch (Exception bad) { return AURA; } }
    private LinearLayout col() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextColor(color); view.setTextSize(size); view.setPadding(dp(6), dp(4), dp(6), dp(4)); return view; }
    private Button button(String label, Runnable action) { Button view = NoemonUi.button(this, label, action); view.setTextSize(15); return view; }
    private int dp(int value) { return NoemonUi.dp(this, value); }
}
