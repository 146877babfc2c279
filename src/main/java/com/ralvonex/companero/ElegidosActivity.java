/*
 * Builds a scrolling screen of three card lists and keeps it in step with the server through
 * NoemonApi. A single busy flag is shared by the polling chain in load and the two POST actions,
 * so at most one request chain runs at once; a poll that finds it set retries a second later.
 * render compares the concatenated answer text with the last one shown and skips the rebuild when
 * nothing changed, and each action clears that text so the next answer redraws. onResume starts
 * polling and onPause stops it by clearing visible and the pending pulse.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Elegidos: the other players from /api/trainers, each with "Desafiar", and the challenges sent
 * and received from /api/battles/challenges, polled every 5 seconds while visible. Accepting a
 * received challenge, or entering one that was accepted, opens SharedBattleActivity with its room
 * code. A duel that ends with RESULT_OK is passed on to the caller, so the history reopens.
 */
public final class ElegidosActivity extends Activity {
    /**
     * Request code that lets onActivityResult tell a finished duel from any other result.
     */
    private static final int DUEL_REQUEST = 81;
    private final NoemonApi api = new NoemonApi();
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Posted to timer for each poll; holding the same reference is what lets removeCallbacks
     * cancel it.
     */
    private final Runnable pulse = this::load;
    private TextView status;
    private LinearLayout received, sent, trainers;
    /**
     * Text of the last rendered challenges plus trainers; an empty value makes the next render
     * rebuild every list.
     */
    private String signature = "";
    /**
     * busy guards every network chain; visible is true only between onResume and onPause and
     * decides whether another poll is scheduled.
     */
    private boolean busy, visible;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); LinearLayout root = col(); root.setBackgroundColor(0xFF081F2B);
        LinearLayout top = row(); top.setPadding(dp(16), dp(10), dp(12), dp(4)); top.addView(text("Elegidos · Desafíos e invitaciones", 22), new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(NoemonUi.button(this, "×", this::finish), new LinearLayout.LayoutParams(dp(48), dp(48))); root.addView(top);
        ScrollView scroll = new ScrollView(this); LinearLayout body = col(); body.setPadding(dp(12), dp(6), dp(12), dp(16));
        body.addView(text("Desafía a otro Elegido a un duelo compartido por turnos. Los Noemones de otras personas nunca se pueden vincular.", 15));
        // A polite live region lets screen readers announce each status change without moving
        // focus.
        status = text("Conectando…", 14); status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(status);
        // Each call adds a title and returns the empty list under it, so this order fixes the
        // order of the sections on screen.
        received = section(body, "Invitaciones recibidas"); sent = section(body, "Desafíos enviados"); trainers = section(body, "Otros Elegidos");
        // Zero height with weight 1 makes the scroll view fill the space under the fixed header.
        scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root); ImmersiveMode.apply(this);
    }

    @Override protected void onResume() { super.onResume(); visible = true; load(); ImmersiveMode.apply(this); }
    /**
     * Clearing visible as well as the pulse also stops a callback already in flight from posting a
     * new poll.
     */
    @Override protected void onPause() { visible = false; timer.removeCallbacks(pulse); super.onPause(); }
    /**
     * close drops any answer still on its way, so no callback touches the views after destruction.
     */
    @Override protected void onDestroy() { timer.removeCallbacksAndMessages(null); api.close(); super.onDestroy(); }

    /** The caller hears RESULT_OK once a duel opened here ended with it, and MainActivity reopens the history. */
    @Override protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        // Only RESULT_OK is forwarded; any other duel result leaves this screen's own result
        // unchanged.
        if (request == DUEL_REQUEST && resultCode == RESULT_OK) setResult(RESULT_OK);
    }

    /** One request chain at a time: the challenges, then the trainers; the next poll comes 5 s after the answer. */
    private void load() {
        // A pending pulse is removed first so a direct call never leaves two polls scheduled;
        // while busy, the call retries in one second instead of starting a second chain.
        timer.removeCallbacks(pulse); if (!visible) return; if (busy) { timer.postDelayed(pulse, 1000); return; } busy = true;
        api.request("/api/battles/challenges", null, (challenges, error) -> {
            // A failed challenges request still clears busy and schedules the next poll, so
            // polling carries on after errors.
            if (challenges == null) { busy = false; status.setText(error); if (visible) timer.postDelayed(pulse, 5_000); return; }
            api.request("/api/trainers", null, (people, failure) -> {
                // busy is cleared before the finishing check so it never stays set; a finishing
                // screen then skips the views and the rescheduling.
                busy = false; if (isFinishing()) return;
                // A failed trainers request keeps the cards already shown and only replaces the
                // status text.
                if (people == null) status.setText(failure);
                else { status.setText("Los desafíos aceptados abren una sala compartida."); render(challenges, people.optJSONArray("trainers")); }
                // The next poll is counted from this answer, not from when the request started.
                if (visible) timer.postDelayed(pulse, 5_000);
            });
        });
    }

    /** Rebuilt only when the answers differ from the ones last shown. */
    void render(JSONObject challenges, JSONArray people) {
        // Example: when neither array changed since the last poll, the concatenated text matches
        // and the existing views stay untouched.
        String next = challenges.toString() + people; if (next.equals(signature)) return; signature = next;
        received.removeAllViews(); sent.removeAllViews(); trainers.removeAllViews();
        JSONArray in = challenges.optJSONArray("received"), out = challenges.optJSONArray("sent");
        // Received challenges: a pending one gets an accept button, any other status goes through
        // room.
        for (int i = 0; in != null && i < in.length(); i++) { JSONObject c = in.optJSONObject(i); JSONObject from = c.optJSONObject("from");
            LinearLayout card = card(received, from.optString("name") + " te desafía", "Con " + companion(from));
            // The lambda holds this challenge's own object, so each button accepts its own id.
            if ("pending".equals(c.optString("status"))) card.addView(button("Aceptar desafío", () -> accept(c.optString("id"))));
            else room(card, c); }
        // Sent challenges: a pending one shows only a waiting note with no action.
        for (int i = 0; out != null && i < out.length(); i++) { JSONObject c = out.optJSONObject(i); JSONObject to = c.optJSONObject("to");
            LinearLayout card = card(sent, "Desafiaste a " + to.optString("name"), "Con " + companion(to));
            if ("pending".equals(c.optString("status"))) card.addView(text("Esperando respuesta…", 14)); else room(card, c); }
        for (int i = 0; people != null && i < people.length(); i++) { JSONObject person = people.optJSONObject(i);
            LinearLayout card = card(trainers, person.optString("name", "Elegido"), "Viaja con " + companion(person));
            card.addView(button("Desafiar", () -> challenge(person))); }
        // Any section still empty after the loops gets a placeholder line instead of cards.
        if (received.getChildCount() == 0) received.addView(text("Aún no tienes invitaciones.", 14));
        if (sent.getChildCount() == 0) sent.addView(text("Aún no desafiaste a nadie.", 14));
        if (trainers.getChildCount() == 0) trainers.addView(text("Aún no hay otros Elegidos visibles.", 14));
    }

    /** An accepted challenge leads into its room; once its duel is over it only says so. */
    private void room(LinearLayout card, JSONObject challenge) {
        // Every status other than finished, unknown ones included, gets the enter-room button.
        if ("finished".equals(challenge.optString("status"))) card.addView(text("Duelo terminado · míralo en Batallas → Historial", 14));
        else card.addView(button("Entrar a la sala", () -> open(challenge.optString("roomCode"))));
    }

    private void challenge(JSONObject person) {
        // Ignored while any other request runs, since the poll chain and this action share busy.
        if (busy) return; busy = true; status.setText("Enviando desafío…");
        api.request("/api/battles/challenges", NoemonApi.body("targetId", person.optString("id")), (value, error) -> {
            busy = false; status.setText(value == null ? error : "Desafío enviado a " + person.optString("name") + ". Podrá aceptarlo desde sus invitaciones.");
            // On success the signature is cleared and load is called, so the new sent challenge
            // shows without waiting for the next poll.
            if (value != null) { signature = ""; load(); }
        });
    }

    private void accept(String id) {
        if (busy) return; busy = true; status.setText("Aceptando…");
        // The id is added to the same object that body built with the action key.
        JSONObject request = NoemonApi.body("action", "accept"); try { request.put("id", id); } catch (Exception ignored) {}
        api.request("/api/battles/challenges", request, (value, error) -> {
            // On failure only the error text is shown and no room opens.
            busy = false; if (value == null) { status.setText(error); return; }
            // Clearing signature makes the lists redraw on the first poll after returning from the
            // duel.
            signature = ""; open(value.optString("roomCode"));
        });
    }

    /**
     * Started for a result so the duel's outcome reaches onActivityResult under DUEL_REQUEST.
     */
    private void open(String code) { startActivityForResult(new Intent(this, SharedBattleActivity.class).putExtra("room_code", code), DUEL_REQUEST); }

    /**
     * Falls back to "Noemon" when the person, its companion object or the companion's name is
     * missing.
     */
    private String companion(JSONObject person) { JSONObject c = person == null ? null : person.optJSONObject("companion"); return c == null ? "Noemon" : c.optString("name", "Noemon"); }
    private LinearLayout section(LinearLayout body, String title) { body.addView(text(title, 19)); LinearLayout list = col(); body.addView(list); return list; }
    /**
     * Adds a padded rounded card with title and detail to list and returns it so callers can
     * append an action.
     */
    private LinearLayout card(LinearLayout list, String title, String detail) {
        LinearLayout card = col(); card.setPadding(dp(12), dp(8), dp(12), dp(10)); card.setBackground(NoemonUi.surface(this, 0xFF123746, 18));
        card.addView(text(title, 17)); card.addView(text(detail, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(10); list.addView(card, params); return card;
    }
    private LinearLayout col() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private TextView text(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextColor(0xFFE4F8F0); view.setTextSize(size); view.setPadding(dp(4), dp(5), dp(4), dp(5)); return view; }
    private android.widget.Button button(String label, Runnable action) { android.widget.Button view = NoemonUi.button(this, label, action); view.setTextSize(15); return view; }
    private int dp(int value) { return NoemonUi.dp(this, value); }
}
