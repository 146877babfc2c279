/*
 * Builds the daily-life card: status and thought text, three need meters, an autonomy panel,
 * action buttons and two dialogs, all fed from one JSON state. load polls the life endpoint every
 * five seconds while the panel is attached and its window is visible. act sends an action together
 * with the last revision. A successful reply from either goes through accept, which refreshes the
 * views and the map and re-enables the controls. The busy flag keeps to one request at a time, and
 * map taps reach the server through the callbacks set in the constructor.
 */
package com.ralvonex.companero;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LifePanel extends LinearLayout {
    private final MainActivity activity;
    private final NoemonApi api = new NoemonApi();
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final TextView status;
    private final TextView thought;
    private final TextView needs;
    private final ProgressBar[] meters = new ProgressBar[3];
    private final TextView[] percentages = new TextView[3];
    private final WorldView map;
    private final AutonomyPanel autonomy;
    private final Button home;
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Latest state from the server; it stays null until the first successful reply, and act and
     * both dialogs do nothing until then.
     */
    private JSONObject life;
    private JSONObject residents;
    /**
     * Echoed back with every action so the server can tell which state the action was based on.
     */
    private int revision;
    private boolean attached;
    /**
     * True while a request is in flight. It blocks both polling and actions, and every reply
     * clears it before anything else.
     */
    private boolean busy;
    /**
     * Kept as one instance so removeCallbacks can find the pending poll.
     */
    private final Runnable poll = this::load;

    LifePanel(MainActivity activity, WorldView map) {
        super(activity);
        this.activity = activity;
        this.map = map;
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(12), dp(14), dp(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff142e3d);
        background.setCornerRadius(dp(16));
        background.setStroke(dp(1), 0xff294757);
        setBackground(background);
        addView(label("VIDA COTIDIANA · NUBE", 12, 0xff78f3d1));
        status = label("Conectando con tu Noemon…", 19, 0xffeff7ff);
        status.setTypeface(Typeface.DEFAULT_BOLD);
        addView(status);
        thought = label("", 16, 0xffeff7ff);
        addView(thought);
        needs = label("", 13, 0xff78f3d1);
        needs.setVisibility(GONE);
        addView(needs);
        LinearLayout bars = new LinearLayout(activity);
        String[] names = {"Energía", "Alimento", "Ánimo"};
        for (int i = 0; i < 3; i++) {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(VERTICAL);
            column.setPadding(0, dp(7), dp(8), dp(10));
            column.addView(label(names[i], 14, 0xffa4bbcb));
            meters[i] = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            meters[i].setMax(100);
            meters[i].setProgressTintList(ColorStateList.valueOf(0xff75c796));
            meters[i].setProgressBackgroundTintList(ColorStateList.valueOf(0xff334c5b));
            column.addView(meters[i], new LayoutParams(-1, dp(6)));
            percentages[i] = label("—", 12, 0xffb8ccda);
            column.addView(percentages[i]);
            bars.addView(column, new LayoutParams(0, -2, 1));
        }
        addView(bars);
        autonomy = new AutonomyPanel(activity);
        LayoutParams autonomyLayout = new LayoutParams(-1, -2);
        autonomyLayout.setMargins(0, dp(8), 0, dp(12));
        addView(autonomy, autonomyLayout);
        row(button("Llamar", () -> act("call", null)), button("Voz", () -> activity.callNoemonByVoice()), button("Comer", () -> act("feed", null)));
        // The action is chosen at tap time: home if the current state shows a built home,
        // otherwise build.
        home = button("Construir hogar", () -> act(life != null && life.optJSONObject("home") != null && life.optJSONObject("home").optBoolean("built") ? "home" : "build", null));
        row(button("Jugar", () -> act("play", null)), button("Descansar", () -> act("rest", null)), home);
        sectionButton("Amigos, manada y familia", this::friends);
        sectionButton("Historia cotidiana", this::history);
        addView(label("Decide por sí mismo dentro de la simulación. Al volver, se reconstruyen hasta cuatro horas de rutina. Toca un sendero para acompañarlo.", 14, 0xffa4bbcb));
        // A tap on a map path becomes a move action carrying the tapped x and y.
        map.destination = (x, y) -> {
            JSONObject extra = new JSONObject();
            try { extra.put("x", x); extra.put("y", y); } catch (Exception ignored) {}
            act("move", extra);
        };
        map.goHome = () -> act("home", null);
        // All buttons stay disabled until the first accept.
        enable(false);
    }

    private void load() {
        // Drops any queued poll so a direct call and a timed one don't both run.
        timer.removeCallbacks(poll);
        // A poll skipped because of busy is not lost: the in-flight reply calls schedule.
        if (!attached || getWindowVisibility() != VISIBLE || busy) return;
        // Without a connected account polling stops here and nothing is rescheduled; it resumes
        // only on the next attach or visibility change.
        if (!new CloudStateStore(activity).isConnected()) {
            status.setText("Conecta tu cuenta para guardar su vida cotidiana.");
            enable(false);
            return;
        }
        busy = true;
        api.request("/api/world/life", null, (data, error) -> {
            // busy is cleared before the attached check, so a late reply can't leave the panel
            // locked.
            busy = false;
            if (!attached) return;
            if (data != null) accept(data);
            else { status.setText(error); enable(false); }
            schedule();
        });
    }

    /**
     * Ignored while a request is in flight, before the first state arrives, or after detach.
     */
    void act(String action, JSONObject extra) {
        if (busy || life == null || !attached) return;
        JSONObject body = NoemonApi.body("action", action);
        try {
            body.put("revision", revision);
            if (extra != null) {
                // Keys from extra are copied in last, so a key named action or revision would
                // replace the one set above.
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    body.put(key, extra.get(key));
                }
            }
        } catch (Exception ignored) {}
        busy = true;
        // Disabled at once so repeated taps can't queue actions; an error leaves them off until a
        // later successful poll.
        enable(false);
        api.request("/api/world/life", body, (data, error) -> {
            busy = false;
            if (!attached) return;
            if (data != null) accept(data);
            else { status.setText(error); Toast.makeText(activity, error, Toast.LENGTH_LONG).show(); }
            schedule();
        });
    }

    void accept(JSONObject data) {
        // life, residents and revision are stored even when life is missing; the early return then
        // leaves the views and buttons as they were.
        life = data.optJSONObject("life");
        residents = data.optJSONObject("residents");
        revision = data.optInt("revision");
        if (life == null) return;
        autonomy.accept(life);
        status.setText(life.optString("activity"));
        thought.setText(life.optString("thought"));
        // Same order as the column names: energy, satiety and joy fill Energía, Alimento and
        // Ánimo.
        int[] values = {life.optInt("energy"), life.optInt("satiety"), life.optInt("joy")};
        for (int i = 0; i < 3; i++) {
            meters[i].setProgress(values[i]);
            percentages[i].setText(values[i] + "%");
        }
        needs.setText("Energía " + values[0] + "%  ·  Alimento " + values[1] + "%  ·  Ánimo " + values[2] + "%");
        JSONObject builtHome = life.optJSONObject("home");
        home.setText(builtHome != null && builtHome.optBoolean("built") ? "Ir al hogar" : "Construir hogar");
        // The map gets the server time along with the state.
        map.setLife(life, data.optLong("serverTime"));
        enable(true);
    }

    private void friends() {
        if (residents == null || life == null) return;
        // ids and names are parallel lists, so the index the dialog reports maps back to the
        // resident id.
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        JSONObject affinity = life.optJSONObject("friends");
        Iterator<String> keys = residents.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            ids.add(id);
            // Friendship is read from life.friends by resident id, shows 0 when that object is
            // missing, and is displayed over 20.
            names.add(residents.optJSONObject(id).optString("name") + " · amistad " + (affinity == null ? 0 : affinity.optInt(id)) + "/20");
        }
        new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Dialog_Alert))
                .setTitle("Habitantes digitales · no jugadores")
                .setItems(names.toArray(new String[0]), (dialog, index) ->
                        new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Dialog_Alert))
                                .setTitle(residents.optJSONObject(ids.get(index)).optString("name"))
                                .setMessage("Visítalo al menos dos veces para formar una manada o una familia digital. La familia necesita un hogar.")
                                .setPositiveButton("Visitar", (confirm, which) -> act("visit", NoemonApi.body("target", ids.get(index))))
                                .setNeutralButton("Unir a manada", (confirm, which) -> act("pack", NoemonApi.body("target", ids.get(index))))
                                .setNegativeButton("Invitar al hogar", (confirm, which) -> act("family", NoemonApi.body("target", ids.get(index))))
                                .show())
                .setNegativeButton("Cerrar", null)
                .show();
    }

    /**
     * Turns member ids into display names. An id without a resident record is shown raw, and an
     * empty or null list gives the placeholder text.
     */
    private String group(JSONArray ids) {
        List<String> names = new ArrayList<>();
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            JSONObject resident = residents == null ? null : residents.optJSONObject(ids.optString(i));
            names.add(resident == null ? ids.optString(i) : resident.optString("name"));
        }
        return names.isEmpty() ? "Todavía sin miembros" : String.join(", ", names);
    }

    private void history() {
        if (life == null) return;
        JSONObject h = life.optJSONObject("home");
        // The header is the home name if built; the family line uses the home's members and the
        // pack line uses life.pack.
        StringBuilder text = new StringBuilder(h != null && h.optBoolean("built") ? h.optString("name") : "Aún no ha construido un hogar");
        text.append("\nFamilia: ").append(group(h == null ? null : h.optJSONArray("members"))).append("\nManada: ").append(group(life.optJSONArray("pack"))).append("\n\n");
        JSONArray log = life.optJSONArray("log");
        // Shows at most the first 20 log entries, so a log of 35 lists 20.
        if (log != null) for (int i = 0; i < Math.min(20, log.length()); i++) {
            text.append("• ").append(log.optJSONObject(i).optString("text")).append("\n\n");
        }
        ScrollView scroll = new ScrollView(activity);
        TextView body = label(text.toString(), 16, 0xffeff7ff);
        body.setPadding(dp(18), dp(12), dp(18), dp(12));
        scroll.addView(body);
        new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Dialog_Alert)).setTitle("Historia cotidiana").setView(scroll).setPositiveButton("Cerrar", null).show();
    }

    /**
     * Every button made through button() is covered, including the two section buttons, so friends
     * and history are also unavailable while disabled.
     */
    private void enable(boolean state) {
        JSONObject h = life == null ? null : life.optJSONObject("home");
        // A home counts as under construction when it exists, is not built and has a positive
        // buildingUntil; that keeps every button off and the home label reading Construyendo…
        // until a later state clears it.
        boolean building = h != null && !h.optBoolean("built") && h.optLong("buildingUntil") > 0;
        for (Button button : buttons) button.setEnabled(state && !busy && !building);
        if (building) home.setText("Construyendo…");
    }

    private void schedule() {
        timer.removeCallbacks(poll);
        // The next poll is queued only while attached and visible; otherwise polling waits for the
        // hooks below.
        if (attached && getWindowVisibility() == VISIBLE) timer.postDelayed(poll, 5000L);
    }
    /**
     * Sets the flag before posting so the first load passes its attached check.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; timer.post(poll); }
    /**
     * Clears the flag and every queued callback, so replies that arrive later are ignored.
     */
    @Override protected void onDetachedFromWindow() { attached = false; timer.removeCallbacksAndMessages(null); api.close(); super.onDetachedFromWindow(); }
    /**
     * Becoming visible again polls at once rather than after five seconds.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (timer == null) return; timer.removeCallbacks(poll); if (visibility == VISIBLE && attached) timer.post(poll); }

    private void row(Button... buttons) {
        LinearLayout row = new LinearLayout(activity);
        for (Button button : buttons) {
            LayoutParams layout = new LayoutParams(0, -2, 1);
            layout.setMargins(dp(2), dp(3), dp(2), dp(3));
            row.addView(button, layout);
        }
        addView(row);
    }

    private void sectionButton(String label, Runnable action) {
        Button button = button(label, action);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LayoutParams layout = new LayoutParams(-1, -2);
        layout.topMargin = dp(8);
        addView(button, layout);
    }

    private Button button(String value, Runnable action) {
        Button button = NoemonUi.button(activity, value, action);
        buttons.add(button);
        return button;
    }

    private TextView label(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(5));
        return view;
    }

    /**
     * Converts dp to pixels with rounding, so dp(14) at density 2.75 gives 38.5, which rounds to
     * 39.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
