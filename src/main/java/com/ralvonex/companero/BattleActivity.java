/*
 * Runs one interactive battle screen. It layers the arena view, joystick, button pad, dodge
 * button, guide and audio buttons in a FrameLayout, and sends touch and key input through a shared
 * combo tracker into the arena. Arena callbacks record the result into the cloud state and then
 * show a summary panel that closes itself after six seconds. menuOpen gates all input, battleSaved
 * and saveSettled tie the asynchronous save to the rewards button, and resumed gates delayed work.
 * If setup throws a RuntimeException, a fallback screen with a back button replaces the arena.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BattleActivity extends Activity {
    /**
     * Pad buttons, each tagged with its move key; updateControls reads the tag back to look up
     * cost and move name. The dodge button is not in this list.
     */
    private final List<Button> controls = new ArrayList<>();
    /**
     * Collects joystick direction tokens and button keys into combo sequences. It is cleared
     * whenever input is interrupted (menu or pause) so a partial sequence cannot finish later.
     */
    private final SharedComboInput comboInput = new SharedComboInput();
    private final Handler exitHandler = new Handler(Looper.getMainLooper());
    /**
     * Checks the activity state before finishing, so a delayed post that fires while the activity
     * is already closing does nothing.
     */
    private final Runnable returnToHistory = () -> {
        if (!isFinishing() && !isDestroyed()) {
            finish();
        }
    };
    /**
     * Stays null when setup fails before the arena is built; the input, key and lifecycle methods
     * check for that.
     */
    private BattleArena arena;
    private JSONObject catalogue;
    private Joystick joystick;
    private Button dodge;
    private TextView comboStatus;
    private LinearLayout resultPanel;
    private Button rewardsButton;
    private CloudStateStore cloud;
    /**
     * Makes recordBattle run at most once per activity, even if the outcome callback repeats.
     */
    private boolean battleSaved;
    /**
     * True once no cloud save is still pending. The rewards button stays disabled until then.
     */
    private boolean saveSettled;
    /**
     * Text shown in the result panel. recordBattle and the save callback replace it.
     */
    private String saveMessage = "Guardando resultado…";
    private TextView saveStatus;
    /**
     * Set in onResume and cleared in onPause. The delayed opponent voice and the automatic return
     * only run while it is true.
     */
    private boolean resumed;
    private NoemonAudio audio;
    private FrameLayout root;
    private JSONObject opponent;
    /**
     * True while the guide or audio settings are open. It blocks input and greys out every
     * control.
     */
    private boolean menuOpen;
    /**
     * Last joystick direction token. Only changes are sent to the combo tracker, so holding the
     * stick does not repeat an arrow.
     */
    private String direction = "";
    private boolean expeditionArena;
    /**
     * Filled only for expedition arenas with saved state. It holds the hits and both health values
     * that are also returned in the result intent.
     */
    JSONObject expeditionResult;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); // Direct arena entry must never close because an asset failed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Everything up to setContentView sits inside this try, so any RuntimeException during
        // setup lands in the fallback screen below.
        try {
        cloud = new CloudStateStore(this);
        cloud.useLocalFallback(this);
        audio = new NoemonAudio(this);
        catalogue = BattleCatalogue.load(this, cloud.companionId());

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(4, 16, 29));
        expeditionArena = getIntent().getBooleanExtra("expedition_arena", false);
        String requestedOpponent = getIntent().getStringExtra("opponent_id");
        // A missing opponent extra falls back to the "bruma" resident. An id the catalogue does
        // not know throws, which leads to the fallback screen.
        opponent = ResidentCatalog.find(this, requestedOpponent == null ? "bruma" : requestedOpponent);
        if (opponent == null) throw new IllegalArgumentException("Unknown opponent");
        arena = new BattleArena(this, cloud.companionId(), cloud.companionName(), opponent);
        if (expeditionArena) {
            // Expedition arenas start from the health carried over from the path.
            arena.engine.playerHp = Math.max(1, Math.min(100, getIntent().getIntExtra("initial_hp", 100)));
        }
        // The arena reports the decided outcome (which records the battle) separately from the end
        // of the fight (which shows the summary panel).
        arena.listener = new BattleArena.Listener() {
            @Override public void outcome(boolean won) { recordBattle(won); }
            @Override public void finished(boolean won) { showResult(won); }
            @Override public void sound(String kind, BattleEngine.Attack attack) {
                String companion = cloud.companionId() + "-" + cloud.form();
                // The sound source is the opponent id for enemy attacks and otherwise the
                // companion id joined with its form. A special attack plays as "combo". A null
                // attack means a dodge, voiced as "Esquiva" with the air element.
                audio.play(attack != null && attack.enemy ? opponent.optString("id") : companion,
                        "attack".equals(kind) && attack != null && attack.special ? "combo" : kind,
                        attack == null ? "Esquiva" : attack.name, attack == null ? "air" : attack.element);
                // The hurt voice comes from the side that was hit: an enemy impact makes the
                // companion cry out, otherwise the opponent does.
                if ("impact".equals(kind)) audio.voice(attack.enemy ? companion : opponent.optString("id"), "hurt");
            }
        };
        root.addView(arena, new FrameLayout.LayoutParams(-1, -1));

        TextView exit = label("×", 24, Color.WHITE); // Persistent upper-right exit.
        exit.setContentDescription("Salir de la arena");
        exit.setGravity(Gravity.CENTER);
        exit.setOnClickListener(value -> finish());
        FrameLayout.LayoutParams exitP = new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.TOP | Gravity.END);
        root.addView(exit, exitP);
        // Pauses the fight before the settings open and passes resumeAfterMenu as the callback for
        // when they close.
        Button sound = button("♫ Audio", Color.rgb(15, 51, 61), () -> { pauseForMenu(); AudioSettings.show(this, this::resumeAfterMenu); });
        sound.setTextSize(12);
        LinearLayout tools = new LinearLayout(this);
        tools.setGravity(Gravity.CENTER);
        Button guide = button("Guía", Color.rgb(15, 51, 61), this::showGuide);
        guide.setTextSize(12);
        tools.addView(guide, new LinearLayout.LayoutParams(dp(62), dp(42)));
        LinearLayout.LayoutParams audioP = new LinearLayout.LayoutParams(dp(76), dp(42)); audioP.setMargins(dp(5), 0, 0, 0);
        tools.addView(sound, audioP);
        root.addView(tools, new FrameLayout.LayoutParams(-2, dp(42), Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        audio.voice(cloud.companionId() + "-" + cloud.form(), "ready");
        // The opponent answers 650 ms after the companion. It is skipped if the activity was
        // paused or is closing by then.
        root.postDelayed(() -> { if (resumed && !isFinishing()) audio.voice(opponent.optString("id"), "ready"); }, 650);

        joystick = new Joystick(this);
        joystick.listener = this::move;
        FrameLayout.LayoutParams joyP = new FrameLayout.LayoutParams(dp(136), dp(136), Gravity.BOTTOM | Gravity.START);
        joyP.setMargins(dp(20), 0, 0, dp(10)); root.addView(joystick, joyP);

        // The pad reports a button index, which is mapped to its key in BattleCatalogue.KEYS. Its
        // buttons join controls so updateControls enables and labels them.
        BattlePad pad = new BattlePad(this, "", index -> use(BattleCatalogue.KEYS[index])); pad.attach(root);
        Collections.addAll(controls, pad.buttons);
        // Kept out of controls because dodge is enabled by cooldown and attack state rather than
        // by energy cost.
        dodge = button("Esquivar", 0xC00B2033, () -> use("DODGE")); dodge.setTextSize(13); dodge.setTag("solo-dodge");
        FrameLayout.LayoutParams dodgeP = new FrameLayout.LayoutParams(dp(104), dp(42), Gravity.BOTTOM | Gravity.START);
        dodgeP.setMargins(dp(32), 0, 0, dp(152)); root.addView(dodge, dodgeP);
        comboStatus = label("Palanca + botón · consulta Guía", 12, 0xFFD2F0EE);
        comboStatus.setGravity(Gravity.CENTER); comboStatus.setMaxLines(2);
        FrameLayout.LayoutParams comboP = new FrameLayout.LayoutParams(-1, dp(44), Gravity.BOTTOM);
        // The side margins keep the status text clear of the joystick on the left and the pad (its
        // width plus 30 dp) on the right.
        comboP.setMargins(dp(160), 0, dp(pad.widthDp + 30), dp(4)); root.addView(comboStatus, comboP);
        // Lets the arena ask for a control refresh whenever energy or engine state changes.
        arena.controlsListener = this::updateControls; setContentView(root); ImmersiveMode.apply(this);
        } catch (RuntimeException error) {
            Log.e("NoemonBattle", "Could not initialize arena", error);
            LinearLayout fallback = new LinearLayout(this);
            fallback.setOrientation(LinearLayout.VERTICAL);
            fallback.setGravity(Gravity.CENTER);
            fallback.setBackgroundColor(Color.rgb(4, 16, 29));
            fallback.addView(label("No se pudo abrir la arena. Tu progreso está a salvo.", 18, Color.WHITE));
            fallback.addView(button("Volver", Color.rgb(27, 111, 105), this::finish));
            setContentView(fallback);
        }
    }

    /**
     * Recomputes the enabled state, look and accessibility text of every control from the engine's
     * current state.
     */
    private void updateControls() {
        if (arena == null) return;
        BattleEngine engine = arena.engine;
        for (Button button : controls) {
            String key = (String) button.getTag();
            // A pad button is usable only with no menu open, an active engine and enough energy
            // for that key's cost.
            boolean ready = !menuOpen && engine.active() && engine.energy >= BattleEngine.cost(key);
            button.setEnabled(ready); button.setAlpha(ready ? 1f : .38f); // Unavailable actions look inactive.
            // X turns gold when two steps of the A › B › X chain are done and energy covers the
            // special, so pressing it now fires the special.
            boolean combo = "X".equals(key) && engine.comboProgress() == 2 && engine.energy >= BattleEngine.SPECIAL_COST;
            button.setTextColor(combo ? 0xFFFFE597 : Color.WHITE);
            int moveIndex = Arrays.asList(BattleCatalogue.KEYS).indexOf(key);
            // Reads as the key, the move name and its energy cost, with ": recargando" added while
            // the button is unavailable.
            button.setContentDescription(key + " · " + catalogue.optJSONArray("moves").optJSONObject(moveIndex).optString("name")
                    + ": " + (int) BattleEngine.cost(key) + " de energía" + (ready ? "" : ": recargando"));
        }
        joystick.setEnabled(engine.active() && !menuOpen);
        // Dodge also waits for its cooldown to reach zero and for any player attack in progress to
        // end.
        dodge.setEnabled(engine.active() && !menuOpen && engine.dodgeCooldown <= 0f && engine.playerAttack == null);
        // Shows the combo steps still pending at the current time, or the hint text when there are
        // none.
        String pending = comboInput.display(SystemClock.elapsedRealtime());
        comboStatus.setText(pending.isEmpty() ? "Palanca + botón · Guía para ver combinaciones" : "COMBO · " + pending);
    }
    /**
     * Sends the stick position to the arena and turns it into a direction token for combo input.
     */
    private void move(float x, float y) {
        arena.setMove(x, y);
        // Positions within a radius of 0.42 count as neutral, and otherwise the larger axis wins,
        // with negative y meaning up. For example, (0.2, 0.3) has a length of 0.36 and gives "",
        // (0.3, 0.3) has a length of 0.424 and gives "↓", and (-0.9, 0.2) gives "←".
        String next = Math.hypot(x, y) <= .42 ? "" : Math.abs(x) > Math.abs(y) ? (x < 0 ? "←" : "→") : (y < 0 ? "↑" : "↓");
        // Returning to neutral resets direction to "", so pushing the same way again counts as a
        // new step.
        if (!next.equals(direction)) {
            direction = next;
            if (!next.isEmpty() && !menuOpen && arena.engine.active()) {
                comboInput.token(next, SystemClock.elapsedRealtime(), catalogue.optJSONArray("combos"));
            }
        }
    }

    /**
     * Routes a key from the pad, the dodge button or the keyboard into the arena, feeding the
     * combo tracker first.
     */
    private void use(String key) {
        if (arena == null || menuOpen) return;
        // Dodge bypasses combo tracking, so it neither extends nor completes a sequence.
        if ("DODGE".equals(key)) {
            arena.command(key);
            return;
        }
        int index = Arrays.asList(BattleCatalogue.KEYS).indexOf(key);
        if (index < 0) return;
        // The tracker returns the index of the combo this key completes, or a negative value when
        // none completes. Both the plain move and the matched combo go to the arena.
        int comboIndex = comboInput.token(key, SystemClock.elapsedRealtime(), catalogue.optJSONArray("combos"));
        JSONObject move = catalogue.optJSONArray("moves").optJSONObject(index);
        JSONObject combo = comboIndex < 0 ? null : catalogue.optJSONArray("combos").optJSONObject(comboIndex);
        arena.commandMove(index, move, combo);
    }

    /**
     * Clears the partial combo and the held direction before pausing, so input from before the
     * menu cannot chain with input after it.
     */
    private void pauseForMenu() {
        menuOpen = true;
        comboInput.clear();
        direction = "";
        arena.pause();
        joystick.reset();
        updateControls();
    }

    private void resumeAfterMenu() {
        menuOpen = false;
        // If the activity is no longer resumed, the arena stays paused and onResume restarts it
        // later, because menuOpen is now false.
        if (resumed && !isFinishing()) arena.resume();
        updateControls();
    }

    /**
     * Pauses the fight and opens a scrollable guide listing the first six move keys with their
     * costs, every catalogue combo, and the A › B › X chain.
     */
    private void showGuide() {
        pauseForMenu();
        LinearLayout guide = new LinearLayout(this);
        guide.setOrientation(LinearLayout.VERTICAL);
        guide.setPadding(dp(18), dp(12), dp(18), dp(16));
        guide.setBackgroundColor(0xFF0B2636);
        guide.addView(label("Combate pausado · " + cloud.companionName(), 14, 0xFF9AF1D7));
        for (int index = 0; index < 6; index++) {
            String key = BattleCatalogue.KEYS[index];
            guide.addView(label(key + "   " + catalogue.optJSONArray("moves").optJSONObject(index).optString("name"), 18, Color.WHITE));
            guide.addView(label((int) BattleEngine.cost(key) + " de energía", 13, 0xFFBCD4DF));
        }
        guide.addView(label("Esquivar · botón separado / Espacio", 18, Color.WHITE));
        guide.addView(label("Usa la palanca para elegir la dirección. Y ahora ejecuta la cuarta técnica, igual que en la web y con Elegidos.", 14, 0xFFBCD4DF));
        JSONArray combos = catalogue.optJSONArray("combos");
        for (int index = 0; index < combos.length(); index++) {
            JSONObject combo = combos.optJSONObject(index);
            guide.addView(new ComboGuideView(this, combo.optString("name"), combo.optJSONArray("sequence"),
                    combo.optInt("damage") + " daño · 35 energía · hasta 3 s entre pasos"));
        }
        guide.addView(label("A › B › X   " + BattleMoves.name(cloud.companionId(), "X", true),
                19, 0xFFFFDF91));
        guide.addView(label("Encadena A y B; lanza X antes de 2,6 segundos desde B, con 35 de energía. El especial rompe la guardia. Sin energía suficiente, X ejecuta su ataque normal.",
                14, 0xFFD1E7EE));
        guide.addView(label("Las mismas secuencias de palanca funcionan contra Noemones y Elegidos. A › B › X se conserva como cadena adicional individual. En teclado: A, B, X, Y, L, R, Espacio y flechas.", 14, 0xFFBCD4DF));
        ScrollView scroll = new ScrollView(this); scroll.addView(guide);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog_Alert)).setTitle("Guía de combate")
                .setView(scroll).setPositiveButton("Volver al combate", null).create();
        // Every way of closing the dialog, including the button and back, goes through the dismiss
        // listener and resumes the fight.
        dialog.setOnDismissListener(value -> resumeAfterMenu());
        dialog.show();
    }

    /**
     * Stores the finished battle in the cloud state and starts the save. Without linked state,
     * only the practice message is set.
     */
    private void recordBattle(boolean won) {
        if (battleSaved) return;
        battleSaved = true;
        // The caller receives RESULT_OK even for practice battles without saved state.
        setResult(RESULT_OK);
        updateControls(); joystick.reset();
        saveMessage = cloud != null && cloud.hasState()
                ? "Resultado guardado en este teléfono."
                : "Sin vínculo: resultado de práctica.";
        // Without state or without a connection no sync is awaited, so the save counts as settled
        // at once. Otherwise the save callback settles it.
        saveSettled = cloud == null || !cloud.hasState() || !cloud.isConnected();
        if (cloud == null || !cloud.hasState()) return;
        try {
            BattleEngine engine = arena.engine;
            if (expeditionArena) {
                JSONArray attacks = new JSONArray();
                for (BattleEngine.Hit hit : engine.hits) attacks.put(new JSONObject().put("actor", hit.actor).put("name", hit.name)
                        .put("damage", hit.damage).put("atMs", Math.round(hit.at * 1000)));
                expeditionResult = new JSONObject().put("attacks", attacks).put("ownHp", engine.playerHp).put("enemyHp", engine.enemyHp);
                setResult(RESULT_OK, new Intent().putExtra("arena_result", expeditionResult.toString()));
            }
            JSONObject world = cloud.state.optJSONObject("world");
            if (world == null) { world = new JSONObject(); cloud.state.put("world", world); }
            JSONArray existing = world.optJSONArray("battles");
            if (existing == null) existing = new JSONArray();
            String timestamp = new Date().toInstant().toString();
            JSONArray attacks = new JSONArray();
            for (BattleEngine.Hit attack : engine.hits) {
                // Round numbers follow the hit order starting at 1. atSeconds keeps two decimals,
                // e.g. 3.14159 s gives 314, then 3.14.
                attacks.put(new JSONObject().put("round", attacks.length() + 1)
                        .put("actor", attack.actor).put("name", attack.name).put("element", attack.element)
                        .put("damage", attack.damage).put("dodged", attack.missed).put("type", attack.type)
                        .put("special", attack.special).put("atSeconds", Math.round(attack.at * 100) / 100.0)
                        .put("effect", attack.missed ? "Ataque esquivado" : attack.name + " · " + attack.damage + " de daño"));
            }
            JSONObject battle = new JSONObject()
                    .put("id", "battle-native-" + System.currentTimeMillis() + "-" + opponent.optString("id"))
                    .put("at", timestamp).put("region", ResidentCatalog.region(cloud, opponent))
                    .put("companionId", cloud.companionId()).put("companionName", cloud.companionName()).put("companionForm", cloud.form())
                    .put("opponentId", opponent.optString("id")).put("opponentName", opponent.optString("name"))
                    .put("winner", won ? "companion" : "opponent").put("companionScore", engine.playerHp).put("opponentScore", engine.enemyHp)
                    .put("rounds", new JSONArray().put(won ? "Victoria en la arena." : "Derrota en la arena."))
                    .put("attacks", attacks).put("automatic", false).put("controlled", true)
                    .put("difficulty", BattleEngine.DIFFICULTIES[arena.engine.difficulty]);
            JSONArray merged = new JSONArray().put(battle);
            // The new battle goes first, followed by at most 23 older ones, so the history holds
            // 24 entries at most. With 30 stored, the oldest 7 are dropped.
            for (int index = 0; index < Math.min(23, existing.length()); index++) merged.put(existing.opt(index));
            world.put("battles", merged);
            // Expedition battles do not update the manual-battle timestamp.
            if (!expeditionArena) world.put("lastManualBattleAt", timestamp);
            cloud.state.put("bond", cloud.bond() + 1);
            // Joy stays within 20..100: at 99 a win gives 102, stored as 100; at 20 a loss gives
            // 19, stored as 20.
            cloud.state.put("joy", Math.max(20, Math.min(100, cloud.joy() + (won ? 3 : -1))));
            cloud.save(this, (online, message) -> {
                // The callback may arrive after the activity has closed, and then its views are
                // not touched.
                if (isFinishing() || isDestroyed()) return;
                saveMessage = online ? "Resultado e impactos sincronizados." : "Guardado en este teléfono; nube no sincronizada.";
                saveSettled = true;
                // If the result panel is already showing, this is what unlocks its rewards button
                // and updates its status line.
                if (rewardsButton != null) rewardsButton.setEnabled(true);
                if (saveStatus != null) saveStatus.setText(saveMessage);
            });
        } catch (Exception error) {
            // Marked settled so a result panel shown afterwards does not keep its rewards button
            // disabled.
            saveSettled = true;
            saveMessage = "No se pudo guardar este resultado.";
            Log.e("NoemonBattle", "Could not save battle", error);
        }
    }

    /**
     * Builds the summary panel over the arena. The resultPanel check means a second finished
     * callback adds no second panel.
     */
    private void showResult(boolean won) {
        if (isFinishing() || isDestroyed() || resultPanel != null) return;
        audio.voice(won ? cloud.companionId() + "-" + cloud.form() : opponent.optString("id"), "win");
        resultPanel = new LinearLayout(this); resultPanel.setOrientation(LinearLayout.VERTICAL); resultPanel.setGravity(Gravity.CENTER);
        resultPanel.setPadding(dp(22), dp(16), dp(22), dp(16));
        GradientDrawable sheet = new GradientDrawable(); sheet.setColor(Color.rgb(7, 28, 39)); sheet.setCornerRadius(dp(22)); sheet.setStroke(dp(1), Color.rgb(70, 161, 156));
        resultPanel.setBackground(sheet); resultPanel.setElevation(dp(12));
        resultPanel.addView(label(won ? "¡Victoria!" : "Fin del combate", 28, Color.WHITE));
        TextView who = label(won ? cloud.companionName() + " ganó el duelo" : opponent.optString("name") + " ganó este duelo", 16, Color.rgb(155, 234, 220)); who.setGravity(Gravity.CENTER);
        resultPanel.addView(who);
        TextView score = label("Tu vida: " + arena.engine.playerHp + "  ·  Rival: " + arena.engine.enemyHp, 15, Color.WHITE);
        score.setGravity(Gravity.CENTER); resultPanel.addView(score);
        // Attempts and hits count companion actions, where a hit is any attempt with damage above
        // 0. Dodges count opponent actions that missed.
        int attempts = 0, hits = 0, dodges = 0;
        for (BattleEngine.Hit hit : arena.engine.hits) {
            if ("companion".equals(hit.actor)) { attempts += 1; if (hit.damage > 0) hits += 1; }
            else if (hit.missed) dodges += 1;
        }
        // Damage dealt is read as 100 minus the rival's remaining health. Accuracy is rounded,
        // e.g. 5 hits in 8 attempts gives 62.5, shown as 63%; with no attempts it shows 0%.
        TextView stats = label((100 - arena.engine.enemyHp) + " daño  ·  " + (attempts == 0 ? 0 : Math.round(hits * 100f / attempts)) + "% precisión  ·  " + dodges + " esquivas", 14, 0xFFFFDF91);
        stats.setGravity(Gravity.CENTER); resultPanel.addView(stats);
        // Reads saveMessage at this moment; the save callback updates this view later through
        // saveStatus.
        saveStatus = label(saveMessage, 13, 0xffaec6cf); saveStatus.setGravity(Gravity.CENTER); resultPanel.addView(saveStatus, new LinearLayout.LayoutParams(-1, dp(36)));
        TextView countdown = label(expeditionArena
                ? "Volviendo al camino en 6 segundos…"
                : "Volviendo al historial en 6 segundos…", 13, 0xffaec6cf);
        countdown.setGravity(Gravity.CENTER); resultPanel.addView(countdown);
        Button back = button(expeditionArena ? "Volver al camino" : "Ver historial ahora", Color.rgb(26, 114, 103), this::finish);
        LinearLayout buttons = new LinearLayout(this); back.setTextSize(13);
        buttons.addView(back, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Cancels the pending automatic return before opening missions, so only one finish
        // happens.
        Button missions = button("✦ Recompensas", 0xFF294759, () -> { exitHandler.removeCallbacks(returnToHistory); startActivity(new Intent(this, MissionsActivity.class)); finish(); });
        missions.setTextSize(13);
        rewardsButton = missions;
        missions.setEnabled(saveSettled); // Rewards open only once the save has settled.
        LinearLayout.LayoutParams missionP = new LinearLayout.LayoutParams(0, dp(48), 1); missionP.setMargins(dp(8), 0, 0, 0);
        if (!expeditionArena) buttons.addView(missions, missionP); // Expedition arenas show no rewards button.
        resultPanel.addView(buttons);
        // The panel is 470 dp wide, or the screen width minus 36 dp when that is smaller. Its
        // height is likewise capped at 290 dp.
        int panelWidth = Math.min(dp(470), getResources().getDisplayMetrics().widthPixels - dp(36));
        ScrollView summary = new ScrollView(this);
        summary.addView(resultPanel);
        root.addView(summary, new FrameLayout.LayoutParams(panelWidth, Math.min(dp(290), getResources().getDisplayMetrics().heightPixels - dp(20)), Gravity.CENTER));
        resultPanel.announceForAccessibility(won ? "Victoria. Batalla finalizada." : "Derrota. Batalla finalizada.");
        // Focus on the back button lets a remote or keyboard leave at once. The six-second return
        // starts from here.
        back.requestFocus(); scheduleReturn();
    }

    /**
     * Removing the pending post first means only one return is ever queued. Posting only while
     * resumed with a panel means each resume restarts the full six seconds.
     */
    private void scheduleReturn() { exitHandler.removeCallbacks(returnToHistory); if (resumed && resultPanel != null) exitHandler.postDelayed(returnToHistory, 6000); }
    @Override protected void onResume() { super.onResume(); resumed = true; ImmersiveMode.apply(this); if (arena != null && !menuOpen) arena.resume(); scheduleReturn(); }
    /**
     * Pausing drops partial combo input, cancels the automatic return, halts the fight and audio,
     * and recenters the joystick.
     */
    @Override protected void onPause() { resumed = false; comboInput.clear(); direction = ""; exitHandler.removeCallbacks(returnToHistory); if (arena != null) arena.pause(); if (audio != null) audio.stop(); if (joystick != null) joystick.reset(); super.onPause(); }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) ImmersiveMode.apply(this); }

    @Override public boolean onKeyDown(int key, KeyEvent event) {
        if (arena == null || menuOpen) return super.onKeyDown(key, event); // Menus keep standard focus.
        // Repeat events are ignored, so holding a key triggers its move once. The key name is
        // derived by stripping the prefix, e.g. "KEYCODE_A" becomes "A", and Space maps to dodge.
        if (key == KeyEvent.KEYCODE_A || key == KeyEvent.KEYCODE_B || key == KeyEvent.KEYCODE_X || key == KeyEvent.KEYCODE_Y || key == KeyEvent.KEYCODE_L || key == KeyEvent.KEYCODE_R || key == KeyEvent.KEYCODE_SPACE) { if (event.getRepeatCount() == 0) use(key == KeyEvent.KEYCODE_SPACE ? "DODGE" : KeyEvent.keyCodeToString(key).replace("KEYCODE_", "")); return true; }
        // The D-pad codes from up to right form one contiguous range, so this one check filters
        // out every other key.
        if (key < KeyEvent.KEYCODE_DPAD_UP || key > KeyEvent.KEYCODE_DPAD_RIGHT) return super.onKeyDown(key, event);
        // A D-pad press acts as full stick deflection on one axis, e.g. left gives (-1, 0), which
        // becomes "←".
        move(key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0,
                key == KeyEvent.KEYCODE_DPAD_UP ? -1 : key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0);
        return true;
    }
    @Override public boolean onKeyUp(int key, KeyEvent event) {
        // Releasing any D-pad key recenters the stick, even while another D-pad key is still held.
        if (arena != null && key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            move(0, 0); // No drift after a TV remote or keyboard releases the virtual joystick.
            return true;
        }
        return super.onKeyUp(key, event);
    }
    /**
     * Cancels the automatic return and releases audio and arena resources before the activity goes
     * away.
     */
    @Override protected void onDestroy() { exitHandler.removeCallbacks(returnToHistory); if (audio != null) audio.close(); if (arena != null) arena.release(); super.onDestroy(); }
    /**
     * Builds a rounded button with a thin light border whose click runs the given action.
     */
    private Button button(String text, int color, Runnable action) { Button b = new Button(this); b.setText(text); b.setTextSize(16); b.setTextColor(Color.WHITE); b.setAllCaps(false); b.setPadding(0, 0, 0, 0); GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(18)); d.setStroke(dp(1), Color.argb(140, 190, 243, 232)); b.setBackground(d); b.setOnClickListener(v -> action.run()); return b; }
    private TextView label(String text, int sp, int color) { TextView v = new TextView(this); v.setText(text); v.setTextSize(sp); v.setTextColor(color); v.setPadding(dp(6), dp(3), dp(6), dp(3)); return v; }
    /**
     * Converts dp to pixels with rounding, e.g. at density 2.75, dp(42) is 115.5, which rounds to
     * 116.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
