/*
 * Runs one two-player, turn-based duel in a room whose code comes from the launching intent. While
 * the activity is visible it polls the room endpoint: every 900 ms after a success and every 3500
 * ms after an error. Each reply replaces the room and battle JSON and re-anchors an estimate of
 * server time. A 32 ms tick rebuilds a frame from the battle and that estimate, then updates
 * controls, sounds and status text. Move buttons, hardware keys and joystick directions queue one
 * input in pendingInput, which post sends, allowing one write at a time. When a finished battle's
 * attack timeline has elapsed on the server clock, its result is saved once into cloud history.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedBattleActivity extends Activity {
    private String code;
    private NoemonApi api;
    private NoemonAudio audio;
    private SharedArenaView arena;
    private TextView header, status, selection, chatText;
    private Button start, audioButton;
    private Joystick joystick;
    /**
     * Indexes line up with BattleCatalogue.KEYS and with the per-side moveOptions arrays, so
     * button i sends moveIndex i.
     */
    private final Button[] moves = new Button[6];
    private final SharedComboInput comboInput = new SharedComboInput();
    private String direction = "";
    private String chosenName = "";
    /**
     * pendingName is the label of the queued input, shown again once the server confirms it.
     */
    private String pendingName = "";
    /**
     * Holds at most one queued request. A later press replaces it, except that a plain move never
     * replaces a queued combo.
     */
    private JSONObject pendingInput;
    /**
     * pendingAt is the elapsedRealtime when the input was queued, and queued input older than 3000
     * ms is dropped. feedbackUntil is the time until which showComboProgress must not overwrite
     * the selection text.
     */
    private long pendingAt, feedbackUntil;
    private final Runnable flushMove = this::flushInput;
    /**
     * serverAt is the server clock from the last reply and localAt the elapsedRealtime when that
     * reply arrived; both feed now(). receivedAt also records that moment, but an error sets it to
     * 0 so fresh() turns false.
     */
    private long serverAt, localAt, receivedAt;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private String viewer = "";
    private String battleId = "";
    /**
     * Id of the battle whose result has already been recorded; it is kept in saved instance state
     * so a recreated activity does not save it twice.
     */
    private String recorded = "";
    /**
     * Highest frame index whose attack sound (and, below, impact sound) has played; each turn's
     * sounds play once.
     */
    private int heardAttack = -1;
        private int heardImpact = -1;
    private JSONObject room, battle;
    /**
     * loading marks a GET in flight and writing a POST in flight; recording marks complete() as
     * started; visible is true between onResume and onPause; menuOpen is true while a guide, chat
     * or audio dialog is open.
     */
    private boolean loading, writing, recording, visible, menuOpen;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        api = new NoemonApi();
        audio = new NoemonAudio(this);
        code = getIntent().getStringExtra("room_code");
        // The code is concatenated into the request path, so anything other than 3 to 32 letters,
        // digits or hyphens closes the activity before any view is built.
        if (code == null || !code.matches("[A-Za-z0-9-]{3,32}")) { finish(); return; }
        if (state != null) recorded = state.getString("recorded", "");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF051622);
        arena = new SharedArenaView(this);
        root.addView(arena, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(3), dp(8), dp(3));
        bar.setBackgroundColor(0xA6051523);
        bar.addView(button("Salir", this::finish), new LinearLayout.LayoutParams(dp(56), dp(38)));
        header = text("SALA " + code, 14);
        header.setSingleLine(true);
        header.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(header, new LinearLayout.LayoutParams(0, dp(38), 1));
        bar.addView(button("Guía", this::guide), new LinearLayout.LayoutParams(dp(54), dp(38)));
        audioButton = button("♫ Audio", () -> { setMenu(true); AudioSettings.show(this, () -> setMenu(false)); });
        bar.addView(audioButton, new LinearLayout.LayoutParams(dp(66), dp(38)));
        bar.addView(button("Chat", this::chat), new LinearLayout.LayoutParams(dp(54), dp(38)));
        root.addView(bar, new FrameLayout.LayoutParams(-1, dp(44), Gravity.TOP));

        status = text("Conectando…", 12);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setBackground(panel(0xB8051523, 0x70416879, 12));
        FrameLayout.LayoutParams statusP = new FrameLayout.LayoutParams(-1, dp(28), Gravity.TOP);
        statusP.setMargins(dp(150), dp(47), dp(150), 0);
        root.addView(status, statusP);

        int available = getResources().getConfiguration().screenHeightDp;
        // Joystick size is a third of screen height clamped to 96..132 dp; for example, a height
        // of 360 dp gives 120 dp.
        int joystickSize = Math.max(96, Math.min(132, available / 3));
        int moveHeight = Math.max(40, Math.min(48, (available - 70) / 4));

        joystick = new Joystick(this);
        joystick.setContentDescription("Palanca: postura y direcciones de combinaciones");
        joystick.setEnabled(false);
        // A deflection longer than .42 picks the dominant axis. For example, (0.3, -0.6) has
        // length 0.67 and the larger forward component is negative, giving "↑". Only a change of
        // direction feeds the combo tracker, so holding a direction counts once and returning to
        // center allows the same direction again.
        joystick.listener = (sideways, forward) -> {
            arena.setMove(sideways, forward);
            String next = Math.hypot(sideways, forward) > .42
                ? (Math.abs(sideways) > Math.abs(forward) ? (sideways < 0 ? "←" : "→") : (forward < 0 ? "↑" : "↓"))
                : "";
            if (!next.equals(direction)) {
                direction = next;
                if (!next.isEmpty() && !menuOpen && joystick.isEnabled()) {
                    comboInput.token(next, SystemClock.elapsedRealtime(), options("comboOptions"));
                    showComboProgress();
                }
            }
        };
        FrameLayout.LayoutParams joyP = new FrameLayout.LayoutParams(dp(joystickSize), dp(joystickSize), Gravity.BOTTOM | Gravity.START);
        joyP.setMargins(dp(16), 0, 0, dp(12));
        root.addView(joystick, joyP);

        // Each pad button reports its index to choose.
        BattlePad pad = new BattlePad(this, "shared-", this::choose);
        pad.attach(root);
        for (int i = 0; i < 6; i++) {
            moves[i] = pad.buttons[i];
            moves[i].setEnabled(false);
        }

        selection = text("Elige una técnica · Guía para ver los ataques", 12);
        selection.setMaxLines(2);
        selection.setBackground(panel(0xB8051523, 0x70416879, 12));
        FrameLayout.LayoutParams chosenP = new FrameLayout.LayoutParams(-1, dp(48), Gravity.BOTTOM);
        // Places the selection text in the gap between the joystick and the pad.
        chosenP.setMargins(dp(joystickSize + 32), 0, dp(pad.widthDp + 30), dp(12));
        root.addView(selection, chosenP);

        // This first listener is replaced on every drawFrame, which rebinds the button to the
        // current frame.
        start = button("Iniciar duelo compartido", () -> post(NoemonApi.body("action", "start-native"), null));
        start.setTextColor(0xFF061D29);
        start.setBackground(panel(0xFF78EFD0, 0xFFB2FFEE, 16));
        root.addView(start, new FrameLayout.LayoutParams(dp(230), dp(48), Gravity.CENTER));
        setContentView(root);
        ImmersiveMode.apply(this);
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        ImmersiveMode.apply(this);
        // Polling and the tick restart here because onPause removed every handler callback.
        refresh();
        timer.post(tick);
    }

    @Override protected void onPause() {
        // Clearing input and removing all callbacks (poll, tick, flushMove) stops any activity
        // while hidden; callbacks already in flight check visible and return.
        visible = false;
        clearInput();
        if (joystick != null) joystick.reset();
        timer.removeCallbacksAndMessages(null);
        if (audio != null) audio.stop();
        super.onPause();
    }

    @Override protected void onDestroy() {
        timer.removeCallbacksAndMessages(null);
        if (api != null) api.close();
        if (audio != null) audio.close();
        if (arena != null) arena.release();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("recorded", recorded);
        super.onSaveInstanceState(state);
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) ImmersiveMode.apply(this);
    }

    /**
     * Server time is estimated as the last server timestamp plus the monotonic time elapsed since
     * that reply. For example, serverAt 1000000, localAt 50000 and an elapsedRealtime of 50800
     * give 1000800. Before any reply it falls back to the device wall clock.
     */
    private long now() {
        return serverAt == 0 ? System.currentTimeMillis() : serverAt + SystemClock.elapsedRealtime() - localAt;
    }

    private boolean fresh() {
        // Controls stay usable only within 4.5 s of the last successful reply.
        return receivedAt > 0 && SystemClock.elapsedRealtime() - receivedAt < 4500;
    }

    private void refresh() {
        // Removing the scheduled poll first keeps at most one poll pending. While a POST is in
        // flight the GET is postponed by 500 ms instead of overlapping it; post's callback also
        // calls refresh when it ends.
        timer.removeCallbacks(poll);
        if (!visible || loading) return;
        if (writing) {
            timer.postDelayed(poll, 500);
            return;
        }
        loading = true;
        api.request("/api/battles/rooms/" + code, null, (body, error) -> {
            loading = false;
            if (!visible) return;
            // A failed poll disables every control until a later reply succeeds.
            if (error != null) {
                receivedAt = 0;
                status.setText(error);
                for (Button move : moves) move.setEnabled(false);
                joystick.setEnabled(false);
                joystick.reset();
                start.setEnabled(false);
            } else update(body);
            if (visible) timer.postDelayed(poll, error == null ? 900 : 3500);
        });
    }
    private final Runnable poll = this::refresh;

    /**
     * Handles both GET replies and POST replies. A body without a room only changes the status and
     * keeps the previous state.
     */
    void update(JSONObject body) {
        JSONObject next = body.optJSONObject("room");
        if (next == null) { status.setText("La sala ya no está disponible."); return; }
        room = next;
        if (body.has("viewerId")) viewer = body.optString("viewerId");
        serverAt = SharedMatch.date(room.optString("serverNow"));
        // A serverNow that SharedMatch.date parses as 0 is replaced by the device clock.
        if (serverAt == 0) serverAt = System.currentTimeMillis();
        localAt = receivedAt = SystemClock.elapsedRealtime();
        battle = room.optJSONObject("battle");
        // The viewer is host when their id matches hostId, and the arena always receives the
        // viewer's own side first.
        boolean host = viewer.equals(room.optString("hostId"));
        arena.setPeople(room.optJSONObject(host ? "host" : "guest"), room.optJSONObject(host ? "guest" : "host"));

        // A new battle id resets queued input and sets the heard indices one below the current
        // frame. For example, joining at frame 4 sets them to 3, so turn 4's sounds still play but
        // turns 0 to 3 do not.
        if (battle != null && !battle.optString("id").equals(battleId)) {
            clearInput(); battleId = battle.optString("id");
            heardAttack = new SharedMatch.Frame(battle, now()).index - 1;
            heardImpact = heardAttack;
                        audio.voice(identity(host ? "host" : "guest"), "ready");
        }
        status.setText(battle == null ? (host ? "El reto fue aceptado. Ya puedes iniciar." : "Esperando a que el retador inicie…") :
            "Elige tu próximo ataque · duelo compartido por turnos");
        JSONArray mine = battle == null ? null : battle.optJSONObject("moveOptions") == null ? null :
            battle.optJSONObject("moveOptions").optJSONArray(host ? "host" : "guest");
        for (int i = 0; i < moves.length; i++) {
            JSONObject move = mine == null ? null : mine.optJSONObject(i);
            moves[i].setVisibility(View.VISIBLE);
            // Accessibility labels pair each key label with the move name, or a waiting message
            // when the room has no entry at that index.
            moves[i].setContentDescription(BattleCatalogue.KEYS[i] + " · " + (move == null ? "Esperando técnicas de la sala" : move.optString("name")));
        }
        // chatText is non-null only while the chat dialog is open, so open chat follows each
        // reply.
        if (chatText != null) chatText.setText(messages());
        drawFrame();
    }

    /**
     * Builds the audio identity "companionId-form" for one side, using "bisel" and "base" when the
     * fields are absent.
     */
    private String identity(String role) {
        JSONObject companion = SharedMatch.companion(room == null ? null : room.optJSONObject(role));
        return companion.optString("companionId", "bisel") + "-" + companion.optString("form", "base");
    }

    /**
     * Redraws about 31 times a second and stops rescheduling once the activity is hidden.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            drawFrame();
            if (visible) timer.postDelayed(this, 32);
        }
    };

    private void drawFrame() {
        // start is null when onCreate returned early for a rejected room code.
        if (start == null) return;
        boolean host = room != null && viewer.equals(room.optString("hostId"));
        SharedMatch.Frame frame = battle == null ? null : new SharedMatch.Frame(battle, now());
        // The start button shows before any battle and after the battle is done. Once done, it
        // leaves the activity; before that, it is enabled only for a connected host with no write
        // in flight.
        start.setVisibility(frame == null || frame.done ? View.VISIBLE : View.GONE);
        start.setText(frame == null || !frame.done ? "Iniciar duelo compartido"
                : (room != null && !room.isNull("tournamentId") ? "Volver al torneo" : "Volver a Elegidos"));
        // The listener captures this call's frame, so it is rebuilt each time to match the current
        // state.
        start.setOnClickListener(v -> {
            if (frame != null && frame.done) finish();
            else post(NoemonApi.body("action", "start-native"), null);
        });
        start.setEnabled((frame != null && frame.done) || (fresh() && host && !writing));

        // Controls are active only when connected, with no menu open, during an unfinished battle.
        boolean active = fresh() && !menuOpen && frame != null && frame.done == false;
        JSONArray abilityOptions = options("moveOptions");
        for (int i = 0; i < moves.length; i++) {
            // A move button is enabled only if the room sent an option at that index for the
            // viewer's side.
            boolean available = active && abilityOptions != null && abilityOptions.optJSONObject(i) != null;
            moves[i].setEnabled(available);
            moves[i].setAlpha(available ? 1f : .38f);
        }
        joystick.setEnabled(active);
        // Inactive controls drop queued input and combo progress. While feedbackUntil is still in
        // the future, a confirmation or error message stays visible.
        if (!active) { clearInput(); joystick.reset(); }
        else if (SystemClock.elapsedRealtime() > feedbackUntil) showComboProgress();
        if (frame == null) return;

        arena.frame = frame; arena.localHost = host; arena.invalidate();
        header.setText(SharedMatch.name(room.optJSONObject(host ? "host" : "guest")) + "  vs  " +
            SharedMatch.name(room.optJSONObject(host ? "guest" : "host")));
        // With stale data the arena still animates, but sounds and turn text wait for the next
        // successful poll.
        if (!fresh()) {
            this.status.setText("Reconectando… los controles volverán al sincronizar.");
            return;
        }
        // The attack sound plays once per frame index; the impact sound follows once the same
        // frame's progress reaches .55, together with a hurt voice for the side opposite the
        // actor.
        if (frame.index > heardAttack && frame.attack != null) {
            heardAttack = frame.index;
            JSONObject attack = frame.attack;
            audio.play(identity(attack.optString("actor")), attack.optBoolean("combo") ? "combo" : "attack",
                attack.optString("name"), attack.optString("element"));
        }
        if (frame.index > heardImpact && frame.attack != null && frame.progress >= .55f) {
            heardImpact = frame.index;
            JSONObject impact = frame.attack;
            audio.play(identity(impact.optString("actor")), "impact",
                impact.optString("name"), impact.optString("element"));
            audio.voice(identity("host".equals(impact.optString("actor")) ? "guest" : "host"), "hurt");
        }

        if (frame.done) {
            this.status.setText(battle.optBoolean("draw") ? "Empate · vuelve al torneo para repetir" : (viewer.equals(battle.optString("winnerId")) ? "¡Victoria! · duelo finalizado" : "Duelo finalizado"));
            for (Button move : moves) move.setEnabled(false);
            // Uses serverAt rather than now(), so completion waits for a reply reporting that
            // enough time has passed: startedAt plus 1050 ms per attack plus 500 ms. For example,
            // 6 attacks give startedAt + 6800 ms.
            if (serverAt >= SharedMatch.date(battle.optString("startedAt")) +
                    battle.optJSONArray("attacks").length() * 1050L + 500) complete();
        } else if (frame.index < 0) {
            // Rounds the remaining time up to whole seconds and never shows below 1. For example,
            // 2300 ms gives (2300 + 999) / 1000 = 3.
            this.status.setText("Comienza en " + Math.max(1, (SharedMatch.date(battle.optString("startedAt")) - now() + 999)/1000) + "… elige tu ataque");
        } else if (!writing) {
            this.status.setText("Turno " + (frame.index + 1) + " · " + (frame.attack == null ? "" :
                (frame.attack.optBoolean("combo") ? "COMBO · " : "") + frame.attack.optString("name") + " · " + frame.attack.optInt("damage") + " impacto"));
        }
    }

    /**
     * Returns the viewer's side of a per-side options object. battle is only set inside update
     * after room, so room is non-null whenever battle is.
     */
    private JSONArray options(String key) {
        JSONObject options = battle == null ? null : battle.optJSONObject(key);
        return options == null ? null : options.optJSONArray(viewer.equals(room.optString("hostId")) ? "host" : "guest");
    }

    private void choose(int index) {
        // Out-of-range or disabled buttons are ignored, which also covers hardware keys pressed
        // while the controls are inactive.
        if (index < 0 || index >= moves.length || !moves[index].isEnabled()) return;
        // The key press is the final token of a combo attempt; a non-negative return is the index
        // of the completed combo and is sent as comboIndex next to moveIndex.
        int combo = comboInput.token(BattleCatalogue.KEYS[index], SystemClock.elapsedRealtime(), options("comboOptions"));
        JSONObject input = NoemonApi.body("action", "input");
        try { input.put("moveIndex", index); if (combo >= 0) input.put("comboIndex", combo); } catch (Exception ignored) {}
        JSONArray chosenOptions = options(combo >= 0 ? "comboOptions" : "moveOptions");
        JSONObject selected = chosenOptions == null ? null : chosenOptions.optJSONObject(combo >= 0 ? combo : index);
        // Falls back to the key label when the room gave no option at that position.
        String chosen = selected == null ? BattleCatalogue.KEYS[index] : selected.optString("name");
        // A queued combo is never downgraded by a later plain press; a plain press replaces a
        // queued plain press.
        if (pendingInput != null && pendingInput.has("comboIndex") && combo < 0) return;
        pendingInput = input;
        pendingName = chosen;
        pendingAt = SystemClock.elapsedRealtime();
        feedbackUntil = pendingAt + 3000;
        selection.setText((combo >= 0 ? "COMBO PREPARADO · " : "Preparando · ") + chosen);
        selection.setTextColor(combo >= 0 ? 0xFFFFDF91 : 0xFFD2F0EE);
        timer.removeCallbacks(flushMove);
        // A combo is sent at once. A plain move waits 160 ms, and a further press in that window
        // replaces it.
        timer.postDelayed(flushMove, combo >= 0 ? 0 : 160);
    }

    /**
     * Resetting direction makes the next joystick movement count as a new token.
     */
    private void clearInput() { direction = ""; comboInput.clear(); pendingInput = null; timer.removeCallbacks(flushMove); }

    /**
     * Does nothing while an input is queued, so its "Preparando" text stays. Otherwise it shows
     * the combo progress, or the first available combo's sequence as a hint.
     */
    private void showComboProgress() {
        if (selection == null || pendingInput != null) return;
        String progress = comboInput.display(SystemClock.elapsedRealtime());
        JSONArray options = options("comboOptions");
        JSONObject combo = options == null ? null : options.optJSONObject(0);
        selection.setTextColor(0xFFD2F0EE);
        selection.setText(progress.isEmpty() ? (combo == null ? "Elige una técnica · Guía para ver los ataques" : sequence(combo.optJSONArray("sequence")) + " · " + combo.optString("name")) : "COMBO · " + progress);
    }

    private String sequence(JSONArray sequence) { return ComboGuideView.description(sequence); }

    private void flushInput() {
        if (pendingInput == null) return;
        // Queued input is dropped if the activity is hidden, a menu is open, data is stale, the
        // battle is missing or done, or more than 3 s have passed since queuing.
        if (!visible || menuOpen || !fresh() || battle == null || new SharedMatch.Frame(battle, now()).done
                || SystemClock.elapsedRealtime() - pendingAt > 3000) { clearInput(); return; }
        // Retries every 60 ms instead of overlapping another request.
        if (writing || loading) { timer.postDelayed(flushMove, 60); return; }
        JSONObject input = pendingInput;
        String name = pendingName;
        boolean combo = input.has("comboIndex");
        // The queue is cleared before sending, so a press made during the write queues afresh and
        // post's callback flushes it.
        pendingInput = null;
        // The confirmation text appears only after a successful reply.
        post(input, () -> {
            chosenName = name;
            feedbackUntil = SystemClock.elapsedRealtime() + 1600;
            selection.setText((combo ? "COMBO CONFIRMADO · " : "Próxima técnica · ") + chosenName);
            if (combo) selection.announceForAccessibility("Combinación confirmada: " + chosenName);
        });
    }

    private void setMenu(boolean open) {
        // Opening or closing a menu discards queued input; the immediate redraw also enables or
        // disables the controls without waiting for the tick.
        menuOpen = open; clearInput(); joystick.reset(); drawFrame();
    }

    private void guide() {
        setMenu(true);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(8), dp(18), dp(12));
        body.addView(text("La sala sigue en marcha mientras consultas esta guía.", 14));
        JSONArray options = options("moveOptions");
        // Lists at most as many moves as there are key labels.
        for (int i = 0; options != null && i < Math.min(BattleCatalogue.KEYS.length, options.length()); i++) {
            JSONObject move = options.optJSONObject(i);
            if (move != null) body.addView(text(BattleCatalogue.KEYS[i] + " · " + move.optString("name"), 16));
        }
        JSONArray combos = options("comboOptions");
        for (int i = 0; combos != null && i < combos.length(); i++) {
            JSONObject move = combos.optJSONObject(i);
            if (move != null) body.addView(new ComboGuideView(this, move.optString("name"),
                move.optJSONArray("sequence"), move.optInt("damage") + " de daño · hasta 3 s entre pasos"));
        }
        body.addView(text("Mueve la palanca por las direcciones en orden y pulsa el botón final, sin más de 3 segundos entre pasos. Puedes girar sin levantar el dedo. COMBO CONFIRMADO indica que llegó a la sala; se ejecutará en tu próximo turno.", 14));
        body.addView(button("Escuchar mi Noemon", () -> previewSound(true)));
        body.addView(button("Escuchar rival", () -> previewSound(false)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(theme()).setTitle("Ataques y combinaciones").setView(scroll)
            .setPositiveButton("Volver", null).create();
        // Closing the guide in any way re-enables the controls.
        dialog.setOnDismissListener(value -> setMenu(false));
        dialog.show();
        styleDialog(dialog);
    }

    private void post(JSONObject input, Runnable done) {
        // A call made while another write is in flight, or while hidden, is ignored and not
        // queued; chat sends and start presses during a write are dropped.
        if (writing || !visible) return;
        writing = true;
        start.setEnabled(false);
        api.request("/api/battles/rooms/" + code, input, (body, error) -> {
            writing = false;
            if (!visible) return;
            if (error != null) {
                // Errors stay visible in the selection line for 2.5 s before combo progress may
                // replace them.
                feedbackUntil = SystemClock.elapsedRealtime() + 2500;
                status.setText(error); selection.setText(error);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            else { update(body); if (done != null) done.run(); }
            // Either sends what was queued during this write or resumes polling, which refresh
            // postponed while writing.
            if (pendingInput != null) flushInput();
            else refresh();
        });
    }

    private void previewSound(boolean own) {
        if (!audio.enabled()) {
            Toast.makeText(this, "Activa Ataques y voces en ♫ Audio.", Toast.LENGTH_LONG).show();
            return;
        }
        boolean host = viewer.equals(room == null ? "" : room.optString("hostId"));
        // Maps own or rival to a room side. For example, a guest asking for their own sound has
        // own true and host false, giving "guest".
        String side = own == host ? "host" : "guest";
        audio.voice(identity(side), "ready");
    }

    private void complete() {
        // Runs once per battle id, including across recreation through recorded; recording blocks
        // a second call while the first is still running.
        if (battleId.equals(recorded) || recording) return;
        recording = true;
        recorded = battleId;
        // Room and viewer are captured before the asynchronous fetch so later polls cannot change
        // the saved entry.
        JSONObject completed = room;
        String participant = viewer;
        boolean won = viewer.equals(battle.optString("winnerId"));
            if (!battle.optBoolean("draw")) {
                // Picks the winner's side. For example, a guest who lost has won false and isHost
                // false, giving "host".
                audio.voice(identity(won == viewer.equals(room.optString("hostId")) ? "host" : "guest"), "win");
            }
        status.setText((battle.optBoolean("draw") ? "Empate" : (won ? "¡Victoria!" : "Fin del duelo")) + " · resultado compartido");
        CloudStateStore cloud = new CloudStateStore(this);
        cloud.fetch(this, (connected, message) -> {
            try {
                // History is written only when cloud state exists. An entry whose id is already
                // present is skipped; otherwise it is prepended and at most 19 older entries are
                // kept, for 20 in total. The save result is ignored.
                if (cloud.hasState()) {
                    JSONObject entry = SharedMatch.history(completed, participant);
                    JSONArray old = cloud.array("sharedBattleHistory");
                    boolean exists = false;
                    for (int i = 0; old != null && i < old.length(); i++) {
                        JSONObject previous = old.optJSONObject(i);
                        if (previous != null && entry.optString("id").equals(previous.optString("id"))) exists = true;
                    }
                    if (!exists) {
                        JSONArray history = new JSONArray().put(entry);
                        for (int i = 0; old != null && i < Math.min(19, old.length()); i++) history.put(old.opt(i));
                        cloud.state.put("sharedBattleHistory", history);
                        cloud.save(this, (ok, msg) -> {});
                    }
                    setResult(RESULT_OK);
                }
            } catch (Exception e) { Log.w("NoemonShared", "Could not save shared result", e); }
            // The dialog is shown only while the activity is alive, and its only button finishes
            // the activity.
            if (!isFinishing() && !isDestroyed()) new AlertDialog.Builder(theme())
                .setTitle(completed.optJSONObject("battle").optBoolean("draw") ? "Empate · repite desde Torneos" : (won ? "¡Victoria!" : "Duelo finalizado"))
                .setMessage("El resultado y tus ataques quedan en Batallas → Historial.\n" + (connected ? "Cuenta sincronizada." : "Sin conexión: se conservará en este teléfono."))
                .setCancelable(false).setPositiveButton("Salir de la batalla", (d, n) -> finish()).show();
        });
    }

    private String messages() {
        StringBuilder text = new StringBuilder();
        JSONArray messages = room == null ? null : room.optJSONArray("messages");
        // Shows at most the last 20 messages. For example, 35 messages start at index 15.
        for (int i = messages == null ? 0 : Math.max(0, messages.length() - 20); messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message != null) text.append(viewer.equals(message.optString("senderId")) ? "Tú: " : "Rival: ")
                .append(message.optString("content")).append('\n');
        }
        return text.length() == 0 ? "Saluda a tu contrincante." : text.toString();
    }

    private void chat() {
        setMenu(true);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(16), dp(8), dp(16), dp(8));
        ScrollView scroll = new ScrollView(this);
        // Keeping this view in chatText lets update refresh the transcript while the dialog is
        // open.
        chatText = text(messages(), 16);
        chatText.setGravity(Gravity.START);
        chatText.setTextIsSelectable(true);
        scroll.addView(chatText);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, dp(100)));
        EditText input = new EditText(theme());
        input.setTextColor(0xFFE1F5F4);
        input.setHintTextColor(0xFFAFC5D2);
        input.setHint("Mensaje · máximo 280 caracteres");
        input.setMaxLines(2);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(280)});
        body.addView(input);
        AlertDialog dialog = new AlertDialog.Builder(theme()).setTitle("Chat de la sala · el duelo continúa")
            .setView(body).setNegativeButton("Cerrar", null).setPositiveButton("Enviar", null).create();
        // Clearing chatText on dismiss stops update writing to a detached view.
        dialog.setOnDismissListener(value -> { chatText = null; setMenu(false); });
        // Setting the Send handler after show replaces the dialog's default dismiss-on-click, so
        // the chat stays open. Empty text is ignored and the field clears only after a successful
        // post.
        dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String content = input.getText().toString().trim();
            if (content.isEmpty()) return;
            JSONObject request = NoemonApi.body("action", "message");
            try { request.put("message", new JSONObject().put("kind", "text").put("content", content)); } catch (Exception ignored) {}
            post(request, () -> input.setText(""));
        }));
        dialog.show();
        styleDialog(dialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(0xFFD2F0EE);
        view.setTextSize(size); view.setGravity(Gravity.CENTER); return view;
    }

    private Context theme() { return new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog_Alert); }

    /**
     * Called after show, because the window and buttons are styled once the dialog exists. Width
     * is 500 dp or the screen width minus 30 dp, whichever is smaller.
     */
    private void styleDialog(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(panel(0xFF0B2435, 0xFF39667B, 18));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(.7f);
        window.setLayout(Math.min(dp(500), getResources().getDisplayMetrics().widthPixels - dp(30)), WindowManager.LayoutParams.WRAP_CONTENT);
        for (int id : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
            if (dialog.getButton(id) != null) dialog.getButton(id).setTextColor(0xFF83F3D4);
    }

    private GradientDrawable panel(int fill, int edge, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(1), edge); return drawable;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setTextSize(12f);
        button.setAllCaps(false); button.setTextColor(0xFFD5F6EF); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(0, 0, 0, 0);
        button.setBackground(panel(0xD00D293A, 0x7058B9B1, 12));
        button.setOnClickListener(value -> action.run()); return button;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each catalogue key is matched by building its keycode name. Key repeats are consumed
        // without choosing again, so holding a key sends one press.
        for (int i = 0; i < BattleCatalogue.KEYS.length; i++) if (keyCode == KeyEvent.keyCodeFromString("KEYCODE_" + BattleCatalogue.KEYS[i])) {
            if (event.getRepeatCount() == 0) choose(i); return true;
        }
        // DPAD_UP through DPAD_RIGHT are consecutive keycodes. Each press feeds the joystick
        // listener a full deflection, which exceeds the .42 threshold.
        if (!menuOpen && joystick.isEnabled() && keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            joystick.listener.onMove(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0, keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any D-pad key recenters the joystick.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) { joystick.reset(); return true; }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
