/*
 * Builds the arena screen as one vertical layout, all in the constructor. It has a hero panel for
 * the selected rival with the start button, a difficulty picker and win statistics, then
 * navigation buttons, then a two-column grid of rival cards. The battle history is loaded once
 * through BattleHistoryDialog.records and used both for the overall stats and for each card's
 * win/loss tally. User choices are handed to the Actions callbacks; the selected id is fixed at
 * construction, and a card click only reports its id through select(). The one value written here
 * is the difficulty, stored in SharedPreferences.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class BattleLobby extends LinearLayout {
    private static final int BG = 0xFF071B29, PANEL = 0xFF102B3D;
    private static final int TEXT = 0xFFEFF7FF, MUTED = 0xFFA4BCCB, MINT = 0xFF78F3D1;
    /**
     * dossier receives null for the player's own companion and a rival id otherwise.
     */
    interface Actions { void fight(String id); void select(String id); void dossier(String id); void community(); void history(); }
    private final Activity activity;
    private final CloudStateStore cloud;
    private final String selected;
    private final Actions actions;
    private final List<BattleHistoryDialog.Record> history;
    BattleLobby(Activity activity, CloudStateStore cloud, String selected, Actions actions) {
        super(activity);
        this.activity = activity;
        this.cloud = cloud;
        this.selected = selected;
        this.actions = actions;
        this.history = BattleHistoryDialog.records(cloud);
        setOrientation(VERTICAL);
        // The selected id is expected to resolve in ResidentCatalog, because the opponent object
        // is read without a null check when building the rival button and the start description.
        JSONObject opponent = ResidentCatalog.find(activity, selected);
        addView(label("ARENA", 12, MINT, false));
        LinearLayout header = row();
        header.addView(label("Batallas", 24, TEXT, true), new LayoutParams(0, -2, 1));
        TextView hub = label("ENTREMAREA", 11, 0xFFFFB1A3, true);
        hub.setPadding(dp(10), dp(7), dp(10), dp(7));
        hub.setBackground(surface(0xFF1D3340, 16, 0xFF775658));
        header.addView(hub);
        addView(header);
        LinearLayout hero = column();
        hero.setBackground(surface(PANEL, 22, 0xFF284B60));
        hero.setClipToOutline(true);
        VersusPreview matchup = new VersusPreview(activity, cloud.companionId(), cloud.form(),
                cloud.companionName(), opponent);
        hero.addView(matchup, new LayoutParams(-1, dp(188)));
        LinearLayout fighters = row();
        fighters.setPadding(dp(10), 0, dp(10), dp(8));
        Button mine = button(cloud.companionName(), false, () -> actions.dossier(null));
        mine.setTextSize(14);
        Button rival = button(opponent.optString("name"), false, () -> actions.dossier(selected));
        rival.setTextSize(14);
        fighters.addView(mine, new LayoutParams(0, dp(38), 1));
        fighters.addView(rival, new LayoutParams(0, dp(38), 1));
        hero.addView(fighters);
        View divider = new View(activity);
        divider.setBackgroundColor(0xFF284052);
        hero.addView(divider, new LayoutParams(-1, dp(1)));
        LinearLayout ready = row();
        ready.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout readyText = column();
        readyText.addView(label("LISTOS", 11, MINT, false));
        readyText.addView(label("Elige un rival y combate", 14, TEXT, true));
        ready.addView(readyText, new LayoutParams(0, -2, 1));
        Button start = button("Entrar a combatir", true, () -> actions.fight(selected));
        start.setContentDescription("Entrar a combatir contra " + opponent.optString("name"));
        start.setTextSize(14);
        // Without linked state the start button is disabled and dimmed to 40% opacity, and a hint
        // line is added below it.
        start.setEnabled(cloud.hasState());
        start.setAlpha(cloud.hasState() ? 1f : 0.40f);
        ready.addView(start, new LayoutParams(dp(147), dp(48)));
        hero.addView(ready);
        if (!cloud.hasState()) hero.addView(label("Vincula tu Noemon para entrar.", 14, MUTED, false));
        LinearLayout difficultyRow = row();
        difficultyRow.setPadding(dp(8), dp(5), dp(8), dp(8));
        // The difficulty is an index from 0 to 2, stored under "difficulty" in the
        // "ralvonex_combat" preferences, with 1 as the default. The array is filled before any
        // click can run, so each lambda can restyle all three buttons in place after saving with
        // apply().
        Button[] difficultyButtons = new Button[3];
        SharedPreferences combatPrefs = activity.getSharedPreferences("ralvonex_combat", Activity.MODE_PRIVATE);
        for (int index = 0; index < 3; index += 1) {
            final int level = index;
            boolean active = combatPrefs.getInt("difficulty", 1) == index;
            // Labels come from BattleEngine.DIFFICULTIES by index, so that array needs at least
            // three entries.
            difficultyButtons[index] = button(BattleEngine.DIFFICULTIES[index], active, () -> {
                combatPrefs.edit().putInt("difficulty", level).apply();
                for (int p = 0; p < 3; p++) {
                    difficultyButtons[p].setTextColor(p == level ? BG : TEXT);
                    difficultyButtons[p].setBackground(surface(p == level ? MINT : 0xFF0B2636, 12, 0xFF325062));
                }
            });
            difficultyButtons[index].setTextSize(11);
            difficultyButtons[index].setContentDescription("Dificultad " + BattleEngine.DIFFICULTIES[index]);
            LayoutParams params = new LayoutParams(0, dp(44), 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            difficultyRow.addView(difficultyButtons[index], params);
        }
        hero.addView(difficultyRow);
        TextView tip = label("Varía A · B · X. El combo rompe la guardia rival.", 12, MUTED, false);
        tip.setPadding(dp(12), 0, dp(12), dp(8));
        hero.addView(tip);
        // Only "Victoria" results count as wins. Effectiveness is round(100 × wins / total), so 7
        // wins out of 9 gives 77.8, shown as "78%". An empty history shows "0%", and "Técnicas" is
        // always 3.
        int wins = 0;
        for (BattleHistoryDialog.Record item : history) if ("Victoria".equals(item.result())) wins += 1;
        LinearLayout stats = row();
        stats.setPadding(dp(6), dp(9), dp(6), dp(10));
        stats.setBackgroundColor(0xFF0A202F);
        String[][] values = {{String.valueOf(history.size()), "Combates"}, {String.valueOf(wins), "Victorias"},
                {"3", "Técnicas"}, {history.isEmpty() ? "0%" : Math.round(100f * wins / history.size()) + "%", "Efectividad"}};
        for (String[] item : values) {
            LinearLayout box = column();
            TextView number = label(item[0], 19, MINT, true);
            TextView caption = label(item[1], 11, MUTED, false);
            number.setGravity(Gravity.CENTER);
            caption.setGravity(Gravity.CENTER);
            box.addView(number);
            box.addView(caption);
            stats.addView(box, new LayoutParams(0, -2, 1));
        }
        hero.addView(stats);
        addView(hero, gap(10));
        addView(button("✦  Misiones y recompensas", false, () -> activity.startActivity(new Intent(activity, MissionsActivity.class))), gap(12));
        addView(button("♫  Música y efectos", false, () -> AudioSettings.show(activity)), gap(12));
        LinearLayout arenaTabs = row();
        arenaTabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        arenaTabs.setBackground(surface(BG, 18, 0xFF254757));
        // "Combatir" is the tab already shown, so its action does nothing; only "Repeticiones"
        // calls back.
        arenaTabs.addView(button("⚔  Combatir", true, () -> {}), new LayoutParams(0, dp(44), 1));
        arenaTabs.addView(button("↻  Repeticiones", false, actions::history), new LayoutParams(0, dp(44), 1));
        addView(arenaTabs, gap(12));
        addView(button("Elegidos · Desafíos e invitaciones", false, actions::community), gap(12));
        addView(button("Torneos de Elegidos · semifinales y final", false, () -> activity.startActivity(new Intent(activity, TournamentsActivity.class))), gap(12));
        LinearLayout title = row();
        title.addView(label("Elige un rival", 21, TEXT, true), new LayoutParams(0, -2, 1));
        title.addView(label(ResidentCatalog.all(activity).size() + " rivales", 12, MUTED, false));
        addView(title, gap(8));
        // The selected rival sorts first, then rivals in the player's region, then the rest. The
        // sort is stable, so catalog order is kept within each group.
        List<JSONObject> opponents = new ArrayList<>(ResidentCatalog.all(activity));
        opponents.sort(Comparator.comparingInt(item -> item.optString("id").equals(selected) ? 0 :
                ResidentCatalog.playerRegion(cloud).equals(ResidentCatalog.region(cloud, item)) ? 1 : 2));
        // Lays the cards out two per row. With an odd count, the last row gets an empty view of
        // weight 1 so the lone card keeps half the width. For example, 5 rivals fill rows starting
        // at 0, 2 and 4, and the row at 4 gets the filler.
        for (int index = 0; index < opponents.size(); index += 2) {
            LinearLayout row = row();
            row.setGravity(Gravity.TOP);
            for (int column = index; column < Math.min(index + 2, opponents.size()); column++) {
                JSONObject item = opponents.get(column);
                LayoutParams params = new LayoutParams(0, -2, 1);
                if (column > index) params.leftMargin = dp(8);
                row.addView(rivalCard(item), params);
            }
            if (index + 1 == opponents.size()) row.addView(new View(activity), new LayoutParams(0, 1, 1));
            addView(row, gap(8));
        }
    }

    /**
     * Builds one rival card. Tapping anywhere on the card reports its id through select(); the two
     * buttons call fight and dossier directly.
     */
    private View rivalCard(JSONObject opponent) {
        String id = opponent.optString("id");
        boolean active = id.equals(selected);
        LinearLayout box = column();
        box.setPadding(dp(10), dp(9), dp(10), dp(10));
        box.setBackground(surface(active ? 0xFF173D49 : 0xFF0B2535, 16, active ? MINT : 0xFF264557));
        box.setContentDescription("Seleccionar " + opponent.optString("name"));
        box.setClickable(true);
        box.setOnClickListener(v -> actions.select(id));
        LinearLayout head = row();
        head.addView(new ResidentPortraitView(activity, opponent), new LayoutParams(dp(55), dp(67)));
        LinearLayout text = column();
        text.addView(label(opponent.optString("kind").toUpperCase(new Locale("es")), 10, MINT, false));
        text.addView(label(opponent.optString("name"), 15, TEXT, true));
        head.addView(text, new LayoutParams(0, -2, 1));
        box.addView(head);
        int wins = 0, losses = 0;
        // A record counts for this rival if its opponentId matches or its display name equals the
        // catalog name, so records without an id still count. Draws and free-text results count as
        // neither a win nor a loss.
        for (BattleHistoryDialog.Record item : history) if (id.equals(item.data.optString("opponentId")) ||
                opponent.optString("name").equals(item.opponent())) {
            if ("Victoria".equals(item.result())) wins += 1;
            else if ("Derrota".equals(item.result())) losses += 1;
        }
        // The active card shows "SELECCIONADO" where the other cards show their region name.
        box.addView(label((active ? "SELECCIONADO" : ResidentCatalog.regionName(ResidentCatalog.region(cloud, opponent))) +
                " · " + wins + "V / " + losses + "D", 11, MUTED, false));
        Button fight = button("Desafiar", false, () -> actions.fight(id));
        fight.setContentDescription("Desafiar a " + opponent.optString("name"));
        // Challenging a rival needs linked state, just like the main start button.
        fight.setEnabled(cloud.hasState());
        box.addView(fight, new LayoutParams(-1, dp(43)));
        Button dossier = button("Ver ficha", false, () -> actions.dossier(id));
        dossier.setTextSize(12);
        dossier.setContentDescription("Ficha de " + opponent.optString("name"));
        box.addView(dossier, new LayoutParams(-1, dp(36)));
        return box;
    }
    private LinearLayout column() { LinearLayout value = new LinearLayout(activity); value.setOrientation(VERTICAL); return value; }
    /**
     * Baseline alignment is turned off so that rows mixing text with portraits or nested columns
     * align by gravity instead of by text baseline.
     */
    private LinearLayout row() { LinearLayout value = new LinearLayout(activity); value.setOrientation(HORIZONTAL); value.setGravity(Gravity.CENTER_VERTICAL); value.setBaselineAligned(false); return value; }
    private TextView label(String value, int size, int color, boolean strong) { TextView view = new TextView(activity); view.setText(value); view.setTextColor(color); view.setTextSize(size); view.setTypeface(Typeface.DEFAULT, strong ? Typeface.BOLD : Typeface.NORMAL); view.setPadding(0, dp(2), 0, dp(3)); return view; }
    /**
     * Primary buttons get a mint-to-blue horizontal gradient with dark text; others get the
     * bordered panel surface. Minimum widths are zeroed so weighted rows can shrink buttons to
     * their share.
     */
    private Button button(String value, boolean primary, Runnable action) { Button button = new Button(activity); button.setText(value); button.setTextColor(primary ? BG : TEXT); button.setTextSize(14); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setAllCaps(false); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(6), dp(4), dp(6), dp(4)); GradientDrawable background = primary ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{MINT, 0xFF59CAFA}) : surface(0xFF0B2636, 12, 0xFF325062); background.setCornerRadius(dp(12)); button.setBackground(background); button.setOnClickListener(view -> action.run()); return button; }
    private LayoutParams gap(int margin) { LayoutParams out = new LayoutParams(-1, -2); out.bottomMargin = dp(margin); return out; }
    /**
     * Every surface gets a 1dp stroke in the given color, and the radius is given in dp.
     */
    private GradientDrawable surface(int color, int radius, int stroke) { GradientDrawable out = new GradientDrawable(); out.setColor(color); out.setCornerRadius(dp(radius)); out.setStroke(dp(1), stroke); return out; }
    /**
     * Converts dp to pixels with the view's own display density, rounding to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
