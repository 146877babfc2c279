/*
 * Shows the viewer's four-player tournaments and lets them create, join, start, leave or enter a
 * match. load polls /api/tournaments every five seconds while the screen is visible. accept keeps
 * the reply and calls render, which rebuilds the cards only when the reply's JSON text has
 * changed. action posts a change and then reloads at once. The shared busy flag keeps a poll and
 * an action from overlapping: a poll waits a second and retries, while an action is simply
 * dropped.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TournamentsActivity extends Activity {
    private final NoemonApi api = new NoemonApi();
    /**
     * Bound to the main looper, so the queued pulse runs on the UI thread and may touch views
     * directly.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private EditText name;
    private Button create;
    private TextView status;
    private LinearLayout cards;
    private JSONObject data;
    /**
     * JSON text of the last rendered reply. No JSON object prints as an empty string, so resetting
     * this to "" forces the next accept to render.
     */
    private String signature = "";
    /**
     * True while any request, poll or action, is in flight. It is set before the request and
     * cleared first in its callback.
     */
    private boolean busy;
    /**
     * True only between onResume and onPause. It stops a late reply from scheduling more polls.
     */
    private boolean visible;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); LinearLayout root = col(); root.setBackgroundColor(0xFF081F2B);
        // A width of 0 with weight 1 gives the title all the space the close button leaves; -2 is
        // WRAP_CONTENT.
        LinearLayout top = row(); TextView title = text("Torneos de Elegidos", 22); top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(button("×", this::finish)); root.addView(top);
        ScrollView scroll = new ScrollView(this); LinearLayout body = col(); body.setPadding(dp(12), dp(6), dp(12), dp(16));
        body.addView(text("Cuatro Elegidos. Semifinales y final. Los Noemones de otras personas nunca se pueden vincular.", 15));
        name = new EditText(this); name.setTextColor(0xFFEFFCF8); name.setHintTextColor(0xFFA3C8CE); name.setHint("Nombre de tu copa");
        // This 48-character cap and the 3-character minimum in action together give the 3–48 range
        // that the error text states.
        name.setSingleLine(); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)}); body.addView(name);
        create = button("Crear torneo", () -> action("create", null)); body.addView(create);
        status = text("Conectando…", 14); status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(status);
        cards = col(); body.addView(cards); scroll.addView(body);
        // Height 0 with weight 1 makes the scroll area fill whatever height the header leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root); ImmersiveMode.apply(this);
    }

    @Override protected void onResume() { super.onResume(); visible = true; load(); ImmersiveMode.apply(this); }
    /**
     * Clearing visible before removing pulse means a reply that arrives afterwards will not queue
     * another poll.
     */
    @Override protected void onPause() { visible = false; timer.removeCallbacks(pulse); super.onPause(); }
    /**
     * Drops every queued callback before the client is closed, so no poll fires against a closed
     * api.
     */
    @Override protected void onDestroy() { timer.removeCallbacksAndMessages(null); api.close(); super.onDestroy(); }
    private final Runnable pulse = this::load;

    private void load() {
        // Removing any queued pulse first keeps at most one poll pending, however often load is
        // called. While a request runs, it retries in one second instead of sending a second
        // request.
        timer.removeCallbacks(pulse); if (!visible) return; if (busy) { timer.postDelayed(pulse, 1000); return; } busy = true;
        api.request("/api/tournaments", null, (value, error) -> {
            busy = false; if (isFinishing()) return;
            if (value != null) { accept(value); status.setText("Solo inician con los cuatro participantes en línea. Los empates se repiten."); }
            else status.setText(error);
            // The next poll is timed from the reply, not the request, so slow replies stretch the
            // interval.
            if (visible) timer.postDelayed(pulse, 5_000);
        });
    }

    /**
     * Compares the full JSON text, so an unchanged poll reply skips render and leaves the existing
     * views alone.
     */
    void accept(JSONObject value) { data = value; String next = value.toString(); if (next.equals(signature)) return; signature = next; render(); }

    private void action(String type, JSONObject tournament) {
        if (busy) return; String entered = name.getText().toString().trim();
        // Only create checks the name. Join, start and leave still send whatever is typed.
        if (type.equals("create") && entered.length() < 3) { status.setText("Escribe un nombre de 3 a 48 caracteres."); return; }
        busy = true; create.setEnabled(false); status.setText("Guardando…");
        JSONObject request = NoemonApi.body("action", type); try { request.put("name", entered);
            // id and revision tell the server which tournament, at which version, the viewer acted
            // on; optInt yields 0 if revision is absent. A failing put is ignored and the request
            // goes out as built so far.
            if (tournament != null) request.put("id", tournament.optString("id")).put("revision", tournament.optInt("revision")); } catch (Exception ignored) {}
        api.request("/api/tournaments", request, (value, error) -> {
            // On failure, a poll is retried after 2.5 s. On success the signature is cleared so
            // the reload redraws even if the reply is identical; busy is already false, so load
            // proceeds at once.
            busy = false; create.setEnabled(true); if (value == null) { status.setText(error); timer.postDelayed(pulse, 2_500); }
            else { signature = ""; load(); }
        });
    }

    private void render() {
        cards.removeAllViews(); JSONArray list = data.optJSONArray("tournaments"); String viewer = data.optString("viewerId");
        if (list == null || list.length() == 0) { cards.addView(text("Aún no hay torneos. Crea una copa y pide a otros Elegidos que se inscriban desde Batallas.", 16)); return; }
        for (int index = 0; index < list.length(); index++) {
            JSONObject tournament = list.optJSONObject(index); JSONArray entrants = tournament.optJSONArray("entrants"); JSONArray matches = tournament.optJSONArray("matches");
            // One pass counts online entrants and finds the viewer's own entry. own stays null
            // when the viewer is not enrolled.
            JSONObject own = null; int connected = 0; for (int i = 0; i < entrants.length(); i++) {
                JSONObject entrant = entrants.optJSONObject(i); if (entrant.optBoolean("online")) connected++; if (viewer.equals(entrant.optString("id"))) own = entrant;
            }
            String phase = tournament.optString("status"); boolean open = phase.equals("open"); boolean running = phase.equals("running");
            LinearLayout card = col(); card.setPadding(dp(12), dp(10), dp(12), dp(12)); card.setBackground(NoemonUi.surface(this, 0xFF123746, 18));
            // Any status other than open, running or completed is shown as Cancelado.
            card.addView(text(tournament.optString("name"), 21)); card.addView(text((open ? "Inscripción" : running ? "En juego" : phase.equals("completed") ? "Finalizado" : "Cancelado") + " · " + entrants.length() + "/4 inscritos · " + connected + " en línea", 14));
            // Entrants are laid out two per row. With three entrants the second row holds one
            // person, who spans the full width through weight 1.
            for (int i = 0; i < entrants.length(); i += 2) {
                LinearLayout pair = row(); pair.setGravity(Gravity.TOP); for (int j = i; j < Math.min(i + 2, entrants.length()); j++) {
                    JSONObject entrant = entrants.optJSONObject(j); LinearLayout person = col(); person.setGravity(Gravity.CENTER);
                    person.addView(new Portrait(this, entrant.optJSONObject("companion")), new LinearLayout.LayoutParams(dp(84), dp(84)));
                    person.addView(text(entrant.optString("name"), 15)); person.addView(text(SharedMatch.name(entrant), 14));
                    person.addView(text(entrant.optBoolean("withdrawn") ? "Retirado" : entrant.optBoolean("online") ? "En línea" : "Sin conexión", 14));
                    pair.addView(person, new LinearLayout.LayoutParams(0, -2, 1));
                }
                card.addView(pair);
            }
            if (tournament.has("championId")) card.addView(text("CAMPEÓN · " + person(entrants, tournament.optString("championId")), 20));
            card.addView(text(tournament.optString("notice"), 15));
            for (int i = 0; i < matches.length(); i++) {
                JSONObject match = matches.optJSONObject(i); card.addView(text(match.optString("label"), 18));
                card.addView(text(person(entrants, match.optString("hostId")) + " vs. " + person(entrants, match.optString("guestId")), 16));
                // Without a winner this shows the result, or Pendiente when the result key is
                // absent.
                card.addView(text(match.has("winnerId") ? "Avanza " + person(entrants, match.optString("winnerId")) + " · " + match.optString("result") : match.optString("result", "Pendiente"), 14));
                // The enter button appears only in a running tournament, for an undecided match in
                // which the viewer is host or guest and has not withdrawn. It opens the match's
                // room code.
                if (running && !match.has("winnerId") && own != null && !own.optBoolean("withdrawn") && (viewer.equals(match.optString("hostId")) || viewer.equals(match.optString("guestId")))) card.addView(button("Entrar al combate", () -> startActivity(new Intent(this, SharedBattleActivity.class).putExtra("room_code", match.optString("code")))));
            }
            if (open && own == null && entrants.length() < 4) card.addView(button("Inscribirme", () -> action("join", tournament)));
            // Start shows only to the owner and is enabled only when all four seats are filled and
            // all four are online. For example, four entrants with three online gives a disabled
            // button at 45% opacity.
            if (open && viewer.equals(tournament.optString("ownerId"))) { Button start = button("Iniciar torneo", () -> action("start", tournament)); start.setEnabled(entrants.length() == 4 && connected == 4); start.setAlpha(start.isEnabled() ? 1f : .45f); card.addView(start); }
            // In an open tournament the owner's button reads Cancelar torneo; everyone else sees
            // Retirarme. Both confirm in a dialog and then send leave.
            if (own != null && !own.optBoolean("withdrawn") && (open || running)) card.addView(button(open && viewer.equals(tournament.optString("ownerId")) ? "Cancelar torneo" : "Retirarme", () -> new AlertDialog.Builder(this).setTitle("¿Retirarte del torneo?").setMessage("Si comenzó, tu rival avanzará. Ningún Noemon cambia de dueño.").setNegativeButton("Seguir", null).setPositiveButton("Retirarme", (dialog, which) -> action("leave", tournament)).show()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(14); cards.addView(card, params);
        }
    }

    /**
     * Maps an entrant id to its name. It returns Por definir when no entrant has that id.
     */
    private String person(JSONArray entrants, String id) { for (int i = 0; i < entrants.length(); i++) if (id.equals(entrants.optJSONObject(i).optString("id"))) return entrants.optJSONObject(i).optString("name"); return "Por definir"; }
    private LinearLayout col() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { LinearLayout view = new LinearLayout(this); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private TextView text(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextColor(0xFFE4F8F0); view.setTextSize(size); view.setPadding(dp(4), dp(5), dp(4), dp(5)); return view; }
    private Button button(String label, Runnable action) { Button view = NoemonUi.button(this, label, action); view.setTextSize(15); return view; }
    /**
     * Converts dp to pixels by screen density; at density 2.75, dp(12) is 33 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private static final class Portrait extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final Bitmap atlas; final Rect crop;
        /**
         * A companion without an id or form falls back to bisel in base form. Frame 0 of its atlas
         * is the portrait.
         */
        Portrait(Context context, JSONObject companion) { super(context); String id = companion.optString("companionId", "bisel"); String form = companion.optString("form", "base"); atlas = BattleSprites.atlas(context, id, form); crop = BattleSprites.source(id, form, 0); setContentDescription(EvolutionArt.name(id, form)); }
        /**
         * Stretches the crop to the view's bounds, 84 dp square as laid out by render.
         */
        @Override protected void onDraw(Canvas canvas) { canvas.drawBitmap(atlas, crop, new RectF(0, 0, getWidth(), getHeight()), paint); }
    }
}
