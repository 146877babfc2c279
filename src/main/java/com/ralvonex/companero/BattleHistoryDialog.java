/*
 * Builds a newest-first list of battle records from the cloud world's "battles" array and the
 * shared history array, and shows one record as a modal detail dialog. records() feeds both
 * sources through append(), which skips any later entry whose non-empty id was already seen, so a
 * world battle wins over a shared copy with the same id. The constructor builds the whole view
 * tree once from the record's JSON: the result headline, fighters and date, an optional replay
 * button, the score and one card per attack. onStart then sizes the window, dims what is behind it
 * and sets immersive flags.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BattleHistoryDialog extends Dialog {
    private static final int BG = Color.rgb(8, 27, 41);
    private static final int PANEL = Color.rgb(13, 39, 54);
    private static final int TEXT = Color.rgb(240, 248, 255);
    private static final int MUTED = Color.rgb(167, 193, 206);
    private static final int MINT = Color.rgb(120, 243, 209);
    private static final int CORAL = Color.rgb(255, 155, 142);
    private final Activity activity;
    final Record record;

    /**
     * World battles are appended before shared ones, and the sort is descending by time(). Records
     * whose date cannot be parsed get time 0 and end up last, keeping their insertion order
     * because List.sort is stable.
     */
    static List<Record> records(CloudStateStore cloud) {
        List<Record> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // When there is no world object, null is passed, and append treats that as an empty
        // source.
        append(result, ids, cloud.world() == null ? null : cloud.world().optJSONArray("battles"), false);
        append(result, ids, cloud.array("sharedBattleHistory"), true);
        result.sort((first, second) -> Long.compare(second.time(), first.time()));
        return result;
    }

    private static void append(List<Record> records, Set<String> ids, JSONArray values, boolean shared) {
        if (values == null) return;
        for (int index = 0; index < values.length(); index += 1) {
            JSONObject json = values.optJSONObject(index);
            if (json == null) continue;
            String id = json.optString("id", "");
            // Entries without an id are always kept, even if repeated. For an entry with an id,
            // ids.add returns false when that id was seen before, so the duplicate is dropped.
            if (id.isEmpty() || ids.add(id)) records.add(new Record(json, shared));
        }
    }

    BattleHistoryDialog(Activity activity, Record record) {
        super(activity);
        this.activity = activity;
        this.record = record;
        // requestWindowFeature must run before setContentView, which is called at the end of this
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        LinearLayout root = column();
        root.setPadding(dp(16), dp(10), dp(16), dp(12));
        root.setBackground(surface(BG));
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(text("DETALLE DE BATALLA", 14, MINT, true), new LinearLayout.LayoutParams(0, -2, 1));
        Button close = new Button(activity);
        close.setText("×");
        close.setTextSize(26);
        close.setTextColor(TEXT);
        close.setBackground(surface(PANEL));
        close.setContentDescription("Cerrar batalla");
        close.setOnClickListener(view -> dismiss());
        head.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(head);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = column();
        content.setPadding(0, dp(12), dp(3), dp(12));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 lets the scroll area take the space left under the header,
        // so the close button stays in view however long the attack list is.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Only "Derrota" is shown in coral; "Victoria", "Empate" and any free-text result are
        // shown in mint.
        content.addView(text(record.result(), 28, "Derrota".equals(record.result()) ? CORAL : MINT, true));
        content.addView(text(record.companion() + " vs " + record.opponent(), 20, TEXT, true));
        content.addView(text(record.date() + "\n" + (record.shared ? "Batalla compartida" : "Arena de Entremarea"), 14, MUTED, false));
        JSONObject battle = record.data;
        JSONArray attacks = battle.optJSONArray("attacks");
        // Replay is offered only for native battles whose last attack carries "atSeconds" and
        // whose opponent resolves in ResidentCatalog. The whole battle JSON is passed to
        // BattleReplayActivity as the "record" string extra.
        if (battle.optString("id").startsWith("battle-native-") && attacks != null &&
                attacks.length() > 0 && attacks.optJSONObject(attacks.length() - 1) != null &&
                attacks.optJSONObject(attacks.length() - 1).has("atSeconds") &&
                ResidentCatalog.find(activity, battle.optString("opponentId")) != null) {
            Button replay = new Button(activity);
            replay.setText("Ver repetición");
            replay.setAllCaps(false);
            replay.setTextColor(BG);
            replay.setBackgroundTintList(ColorStateList.valueOf(MINT));
            replay.setOnClickListener(view -> activity.startActivity(new Intent(activity, BattleReplayActivity.class)
                    .putExtra("record", battle.toString())));
            content.addView(replay, new LinearLayout.LayoutParams(-1, dp(48)));
        }
        // Native battles store the final life in the two score fields, so they get the "Vida
        // final" label. Other records that lack both fields fall back to a free-text "score".
        if (battle.has("companionScore") && battle.has("opponentScore")) {
            boolean nativeCombat = battle.optString("id").startsWith("battle-native-");
            content.addView(text((nativeCombat ? "Vida final: " : "Puntuación: ") +
                    battle.optInt("companionScore") + " — " + battle.optInt("opponentScore"), 17, TEXT, true));
        } else if (battle.has("score")) {
            content.addView(text("Puntuación: " + battle.optString("score"), 17, TEXT, true));
        }
        TextView attackTitle = text("Ataques registrados", 19, TEXT, true);
        attackTitle.setPadding(0, dp(20), 0, dp(6));
        content.addView(attackTitle);
        // Counts only entries that are JSON objects. It also serves as the fallback turn number,
        // so the second valid entry without "round" shows "Turno 2".
        int visible = 0;
        if (attacks != null) {
            for (int index = 0; index < attacks.length(); index += 1) {
                JSONObject attack = attacks.optJSONObject(index);
                if (attack == null) continue;
                visible += 1;
                LinearLayout row = column();
                row.setPadding(dp(12), dp(10), dp(12), dp(10));
                row.setBackground(surface(PANEL));
                // In shared records a missing actor is treated as the companion. In local records
                // it stays empty and is shown as an unregistered participant.
                String actor = attack.optString("actor", record.shared ? "companion" : "");
                String who = "companion".equals(actor) ? record.companion() :
                        "opponent".equals(actor) ? record.opponent() : "Participante no registrado";
                // The Spanish locale gives a comma decimal, so an atSeconds of 12.34 becomes "12,3
                // s".
                String when = attack.has("atSeconds") ? String.format(new Locale("es"), "%.1f s", attack.optDouble("atSeconds")) :
                        "Turno " + attack.optInt("round", visible);
                row.addView(text(when + " · " + who, 13, MINT, true));
                row.addView(text(attack.optString("name", "Ataque"), 17, TEXT, true));
                // A dodge takes precedence over any stored damage value.
                String result = attack.optBoolean("dodged") ? "Esquivado · sin daño" :
                        attack.has("damage") ? attack.optInt("damage") + " de daño" : "Daño no registrado";
                row.addView(text(result, 15, MUTED, false));
                String effect = attack.optString("effect", "");
                if (!effect.isEmpty()) row.addView(text(effect, 14, MUTED, false));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = dp(8);
                content.addView(row, params);
            }
        }
        // When no attack entries are present, the older "rounds" strings are listed instead, one
        // line each.
        if (visible == 0) {
            content.addView(text("Esta batalla antigua no tiene ataques registrados.", 15, MUTED, false));
            JSONArray rounds = battle.optJSONArray("rounds");
            if (rounds != null) for (int index = 0; index < rounds.length(); index += 1) content.addView(text(rounds.optString(index), 15, TEXT, false));
        } else if (record.shared) {
            content.addView(text("El historial compartido conserva los ataques de tu Noemon.", 14, MUTED, false));
        }
        setContentView(root);
    }

    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.72f);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Width is 610dp, capped at the screen width minus 24dp. On a 360dp-wide screen at density
        // 2 that is min(1220, 720 − 48) = 672px. Height is the screen height minus 48dp.
        window.setLayout(Math.min(dp(610), width - dp(24)), height - dp(48));
        window.setGravity(Gravity.CENTER);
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
        view.setPadding(0, dp(3), 0, dp(3));
        return view;
    }

    private GradientDrawable surface(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(18));
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding: 16dp at density 2.75 gives 44px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Pairs a battle's JSON with whether it came from the shared history. Its accessors derive
     * display strings, with Spanish fallbacks for missing fields.
     */
    static final class Record {
        final JSONObject data;
        final boolean shared;

        Record(JSONObject data, boolean shared) {
            this.data = data;
            this.shared = shared;
        }

        /**
         * Checked in this order: the "draw" flag, the boolean "won", the "winner" string, then a
         * free-text "result", and finally a generic label.
         */
        String result() {
            if (data.optBoolean("draw")) return "Empate";
            if (data.has("won")) return data.optBoolean("won") ? "Victoria" : "Derrota";
            String winner = data.optString("winner");
            if ("companion".equals(winner)) return "Victoria";
            if ("opponent".equals(winner)) return "Derrota";
            if ("draw".equals(winner)) return "Empate";
            return data.optString("result", "Combate registrado");
        }

        String companion() { return data.optString("companionName", "Tu Noemon"); }

        /**
         * Uses "opponentName" first. Failing that, the id "bruma" maps to a fixed name, any other
         * id is shown raw, and with no id the fallback depends on whether the record is shared.
         */
        String opponent() {
            return data.optString("opponentName", "bruma".equals(data.optString("opponentId")) ? "Brumamon" :
                    data.optString("opponentId", shared ? "Otro Elegido" : "Noemon salvaje"));
        }

        /**
         * Prefers "at" over "date"; returns empty when neither is present.
         */
        String at() { return data.optString("at", data.optString("date", "")); }

        /**
         * Tries a full ISO-8601 instant first, then a plain local date taken as midnight in the
         * device zone. Anything else, including an empty value, yields 0.
         */
        long time() {
            try { return Instant.parse(at()).toEpochMilli(); } catch (Exception ignored) {}
            try { return LocalDate.parse(at()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); } catch (Exception ignored) {}
            return 0;
        }

        /**
         * Only full instants are reformatted in the device zone. A plain date or other text is
         * shown as stored, and an empty value gets a placeholder.
         */
        String date() {
            try {
                return DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm", new Locale("es"))
                        .withZone(ZoneId.systemDefault()).format(Instant.parse(at()));
            } catch (Exception ignored) { return at().isEmpty() ? "Fecha no registrada" : at(); }
        }
    }
}
