/*
 * Simulates a real-time duel between the player's companion and one enemy, driven by fixed-size
 * time steps. Callers feed input through move, request or technique, then call advance once per
 * frame. Each step regenerates energy, moves the player, runs the enemy's defensive reactions,
 * ages both in-flight attacks, releases a buffered input once the player is free, and launches
 * enemy attacks on a timer. Landing attacks are recorded in hits and reported to the optional
 * listener. A fight ends in KNOCKOUT when either side reaches 0 HP, and changes to FINISHED after
 * a further pause.
 */
package com.ralvonex.companero;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deterministic duel simulation with short timing windows.
 */
final class BattleEngine {
    /**
     * ACTIVE changes to KNOCKOUT when either HP reaches 0, and to FINISHED once endingTime reaches
     * DODGE_RECOVERY seconds.
     */
    enum Phase { ACTIVE, KNOCKOUT, FINISHED }
    enum Input { STARTED, BUFFERED, NO_ENERGY, RECOVERING, ENDED }
    static final float DODGE_RECOVERY = 1.15f;
    static final float DODGE_DURATION = 0.52f;
    static final float COMBO_WINDOW = 2.6f;
    static final int SPECIAL_COST = 35;
    static final String[] DIFFICULTIES = {"Práctica", "Desafiante", "Experto"};
    /**
     * attackStarted fires when either side launches an attack, and impact fires when it lands.
     * outcome fires once at knockout, and finished fires once when the phase becomes FINISHED.
     */
    interface Listener { void attackStarted(Attack attack); void impact(Attack attack, boolean blocked); void outcome(boolean victory); void finished(boolean victory); }
    /**
     * Snapshot of one landed attack. missed holds the blocked flag, so blocked attacks are
     * recorded with damage 0.
     */
    static final class Hit { final String actor; final String name; final String element; final String type; final boolean special; final int damage; final boolean missed; final float at;
        Hit(Attack a, boolean missed, float at) { actor = a.enemy ? "opponent" : "companion"; name = a.name; element = a.element; type = a.type; special = a.special; damage = missed ? 0 : a.damage; this.missed = missed; this.at = at; } }
    static final class Attack {
        final String type; final String name; final String element; final boolean enemy; final boolean special; int damage;
        final JSONObject presentation; final float windup; final float travel; final float recovery;
        final float startX; final float startY; final float targetX; final float targetY; float age; boolean landed;
        Attack(String type, boolean enemy, boolean special, float sx, float sy, float tx, float ty) { this(type, enemy, special, sx, sy, tx, ty, null, null); }
        /**
         * Any name or element passed as null is filled from the attacker kind and key. Damage and
         * timing are picked from the same key; for example, X gets 18 damage and a duration of
         * 0.28 + 0.22 + 0.32 = 0.82 s.
         */
        Attack(String type, boolean enemy, boolean special, float sx, float sy, float tx, float ty, String name, String element) {
            this.type = type; this.enemy = enemy; this.special = special;
            this.name = name != null ? name : (enemy ? "Garra umbría" : special ? "Vínculo Prisma" : "B".equals(type) ? "Prisma de guardia" : "X".equals(type) ? "Impacto celeste" : "Pulso carmesí");
            this.element = element != null ? element : (enemy ? "shadow" : special ? "light" : "A".equals(type) ? "fire" : "B".equals(type) ? "light" : "air");
            damage = enemy ? 12 : special ? 32 : "X".equals(type) ? 18 : "Y".equals(type) ? 16 : "A".equals(type) ? 8 : "B".equals(type) ? 14 : "L".equals(type) ? 18 : "R".equals(type) ? 22 : 8;
            windup = enemy ? 0.52f : special ? 0.34f : "X".equals(type) ? 0.28f : "B".equals(type) ? 0.24f : 0.14f; travel = "X".equals(type) ? 0.22f : 0.42f;
            recovery = "X".equals(type) ? 0.32f : 0.23f; startX = sx; startY = sy; targetX = tx; targetY = ty;
            // A key missing from BattleCatalogue.KEYS falls back to move index 0. A special move
            // uses the "ram" visual at index 4 and "ultimate" otherwise.
            presentation = new JSONObject(); int moveIndex = Math.max(0, Arrays.asList(BattleCatalogue.KEYS).indexOf(type));
            try { presentation.put("name", this.name).put("element", this.element).put("combo", special).put("moveIndex", moveIndex)
                .put("visual", special ? moveIndex == 4 ? "ram" : "ultimate" : BattleCatalogue.VISUALS[moveIndex]); }
            catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        }
        /**
         * flight is the fraction of travel done after the windup. For example, windup 0.14, travel
         * 0.42 and age 0.35 give 0.21 / 0.42 = 0.5.
         */
        float flight() { return clamp((age - windup) / travel, 0f, 1f); } float duration() { return windup + travel + recovery; }
    }
    /**
     * HP runs from 100 down to 0, and energy is kept between 0 and 100.
     */
    Phase phase = Phase.ACTIVE; int playerHp = 100, enemyHp = 100; float energy = 100f; float time; float endingTime;
    float playerX = 0.28f, playerY = 0.66f, enemyX = 0.73f, enemyY = 0.62f, vx, vy, walkTime, playerHit, enemyHit;
    /**
     * dodgeAge is -1 while no dodge is running and counts up from 0 during one.
     */
    float dodgeAge = -1f, dodgeX, dodgeY, dodgeCooldown;
    float inputX, inputY; String queued; Attack playerAttack, enemyAttack; final List<Hit> hits = new ArrayList<>(); Listener listener;
    /**
     * comboAt starts at -10 so the first attack always falls outside COMBO_WINDOW.
     */
    private final String enemyName; private final String enemyElement; private final String companionId; private int comboStep; private float comboAt = -10f; private float enemyTimer = 2.2f;
    private float defenseCooldown; float enemyGuard; private float enemyDodge; private int playerTurns; private int repeatedAttacks;
    private JSONObject queuedTechnique; private String previousAttack = ""; private JSONObject requestedTechnique; private boolean reacted;
    final int difficulty; private int enemyTurn;

    BattleEngine() { this("Garra umbría", "shadow"); }
    BattleEngine(String enemyName, String enemyElement) { this(enemyName, enemyElement, null); }
    BattleEngine(String enemyName, String enemyElement, String companionId) { this(enemyName, enemyElement, companionId, 0); }
    BattleEngine(String enemyName, String enemyElement, String companionId, int difficulty) {
        this.enemyName = enemyName; this.enemyElement = enemyElement; this.companionId = companionId;
        // Difficulty is clamped to 0..2, which matches the indexes of DIFFICULTIES.
        this.difficulty = Math.max(0, Math.min(2, difficulty));
    }
    /**
     * Returns 0 once more than COMBO_WINDOW seconds have passed since the last attack, even if
     * comboStep has not been reset yet.
     */
    int comboProgress() { return active() && time - comboAt <= COMBO_WINDOW ? comboStep : 0; }

    boolean active() { return phase == Phase.ACTIVE; }
    boolean won() { return enemyHp == 0; }
    void move(float x, float y) {
        if (!active()) { inputX = inputY = 0; return; }
        // Only vectors longer than 1 are normalised. For example, (3, 4) becomes (0.6, 0.8), while
        // (0.3, 0.4) keeps its partial tilt.
        float len = (float) Math.sqrt(x * x + y * y); inputX = len > 1f ? x / len : x; inputY = len > 1f ? y / len : y;
    }
    /**
     * Clears the buffered attack too, so a held input released early won't fire later.
     */
    void releaseInput() { inputX = inputY = 0; queued = null; queuedTechnique = null; }
    /**
     * A and any unlisted key are free.
     */
    static float cost(String key) { return "B".equals(key) ? 14f : "X".equals(key) ? 22f : "Y".equals(key) ? 18f : "L".equals(key) ? 20f : "R".equals(key) ? 26f : 0f; }
    Input technique(int index, JSONObject core, JSONObject combo) {
        if (index < 0 || index > 5 || core == null) return Input.RECOVERING;
        try {
            // The chosen JSON is copied through toString so that adding moveIndex and combo leaves
            // the caller's object unchanged. requestedTechnique stays set only while request runs
            // and is cleared in finally.
            requestedTechnique = new JSONObject((combo != null ? combo : core).toString()).put("moveIndex", index).put("combo", combo != null);
            return request(BattleCatalogue.KEYS[index]);
        } catch (JSONException bad) { return Input.RECOVERING; } finally { requestedTechnique = null; }
    }
    Input request(String key) {
        if (!active()) return Input.ENDED;
        if ("DODGE".equals(key)) {
            // A dodge can't start during the player's own attack or while the cooldown runs. It
            // never touches energy.
            if (dodgeCooldown > 0 || playerAttack != null) return Input.RECOVERING;
            dodgeAge = 0; dodgeCooldown = DODGE_RECOVERY; float m = (float) Math.sqrt(inputX*inputX+inputY*inputY);
            // Below a stick magnitude of 0.15 the dodge uses the fixed direction (-0.25, 1).
            dodgeX = m > 0.15f ? inputX / m : -0.25f; dodgeY = m > 0.15f ? inputY / m : 1f; return Input.STARTED;
        }
        if (!Arrays.asList(BattleCatalogue.KEYS).contains(key)) return Input.RECOVERING;
        // A combo technique always costs SPECIAL_COST whatever its key. Energy is checked before
        // buffering as well, so an unaffordable input is never queued.
        float required = requestedTechnique != null && requestedTechnique.optBoolean("combo")
            ? SPECIAL_COST : cost(key);
        if (energy < required) return Input.NO_ENERGY;
        if (playerAttack != null || dodgeAge >= 0f) {
            // Only one input is buffered. A later plain input can't replace a buffered combo
            // technique, but it still reports BUFFERED.
            if (queuedTechnique == null || !queuedTechnique.optBoolean("combo")
                    || requestedTechnique != null && requestedTechnique.optBoolean("combo")) {
                queued = key; queuedTechnique = requestedTechnique;
            }
            return Input.BUFFERED;
        }
        startAttack(key); return Input.STARTED;
    }
    private void startAttack(String key) {
        if (time - comboAt > COMBO_WINDOW) comboStep = 0;
        boolean guaranteed = requestedTechnique != null && requestedTechnique.optBoolean("combo");
        // Without a combo technique, the special fires only for the chain A → B → X inside the
        // window with at least 35 energy. For example, A at t=0, B at t=1 and X at t=2 gives a
        // special that costs 35 instead of 22.
        boolean special = guaranteed || "X".equals(key) && comboStep == 2 && energy >= SPECIAL_COST;
        energy -= special ? SPECIAL_COST : cost(key);
        comboStep = "A".equals(key) ? 1 : "B".equals(key) && comboStep == 1 ? 2 : 0; comboAt = time;
        // repeatedAttacks counts consecutive uses of the same key, and playerTurns counts every
        // attack. Both drive the enemy's defence choice in step.
        repeatedAttacks = key.equals(previousAttack) ? repeatedAttacks + 1 : 0; previousAttack = key; playerTurns++; reacted = false;
        String requestedName = requestedTechnique != null && (guaranteed || !special) ? requestedTechnique.optString("name")
            : companionId == null ? null : BattleMoves.name(companionId, key, special);
        // When a plain technique sets off the chain special, its name is dropped in favour of the
        // BattleMoves name.
        playerAttack = new Attack(key, false, special, playerX, playerY, enemyX, enemyY, requestedName,
            companionId != null ? BattleMoves.element(companionId) : null);
        // Combo techniques take their own damage, 36 if none is given, in place of the constructor
        // default.
        if (guaranteed) playerAttack.damage = requestedTechnique.optInt("damage", 36);
        if (listener != null) listener.attackStarted(playerAttack);
    }
    /**
     * Delta is clamped to 0–0.25 s and run in substeps of at most 1/120 s, so results don't depend
     * on frame rate; negative deltas do nothing. For example, 0.05 s runs six steps.
     */
    void advance(float delta) { delta = Math.max(0f, Math.min(0.25f, delta)); while (delta > 1e-5f) { float step = Math.min(1f/120f, delta); step(step); delta -= step; } }
    private void step(float dt) {
        time += dt; playerHit = Math.max(0f, playerHit - dt); enemyHit = Math.max(0f, enemyHit - dt);
        // Once the fight is over, only the hit-flash timers and the knockout pause keep running.
        // finished is reported a single time because the phase leaves KNOCKOUT.
        if (!active()) { if (phase == Phase.KNOCKOUT) { endingTime += dt; if (endingTime >= DODGE_RECOVERY) { phase = Phase.FINISHED; if (listener != null) listener.finished(won()); } } return; }
        // Energy regenerates at 14 per second, so an empty bar refills in about 7.1 s.
        energy = Math.min(100f, energy + dt * 14f); dodgeCooldown = Math.max(0f, dodgeCooldown - dt);
        defenseCooldown = Math.max(0f, defenseCooldown - dt); enemyDodge = Math.max(0f, enemyDodge - dt); enemyGuard = Math.max(0f, enemyGuard - dt);
        // On difficulty 1 or 2, the enemy decides once per player attack, at age 0.28 s or 0.20 s.
        // It never defends against specials or while attacking itself.
        if (difficulty > 0 && playerAttack != null && !reacted && playerAttack.age >= (difficulty == 2 ? 0.20f : 0.28f)) {
            reacted = true;
            if (defenseCooldown == 0f && enemyAttack == null && !playerAttack.special
                && (repeatedAttacks > 0 || playerTurns % (difficulty == 2 ? 2 : 3) == 0)) {
                // Even-numbered player turns draw a 0.68 s dodge, which makes the hit count as
                // blocked. Odd turns draw a 0.72 s guard, which cuts damage.
                if (playerTurns % 2 == 0) enemyDodge = 0.68f; else enemyGuard = 0.72f;
                defenseCooldown = difficulty == 2 ? 1.15f : 1.8f;
            }
        }
        float mobility = playerAttack == null ? 1f : 0.18f;
        // Velocity eases toward the stick target. At dt = 1/120 s it closes about 9.5 % of the gap
        // per step, and attacking cuts the target speed to 18 %.
        float response = 1f - (float) Math.exp(-12f * dt); vx += (inputX * 0.25f * mobility - vx) * response; vy += (inputY * 0.24f * mobility - vy) * response;
        playerX = clamp(playerX + vx * dt, 0.17f, 0.48f); playerY = clamp(playerY + vy * dt, 0.49f, 0.74f);
        walkTime += (float) Math.sqrt(vx * vx + vy * vy) * dt * 30f;
        if (dodgeAge >= 0f) {
            // Dodge speed follows a half sine over DODGE_DURATION, peaking at 0.30 at mid-dodge,
            // and positions are clamped to the same area as walking.
            dodgeAge += dt; float p = Math.min(1f, dodgeAge / DODGE_DURATION); float speed = (float) Math.sin(p * Math.PI) * 0.30f;
            playerX = clamp(playerX + dodgeX * speed * dt, 0.17f, 0.48f); playerY = clamp(playerY + dodgeY * speed * dt, 0.49f, 0.74f);
            if (dodgeAge >= DODGE_DURATION) dodgeAge = -1f;
        }
        // The enemy sways only while it is not attacking, which keeps its launch point steady. A
        // dodge lifts it by up to 0.09.
        if (enemyAttack == null) { enemyX = 0.73f + (float) Math.sin(time * 0.8f) * 0.027f; enemyY = 0.61f + (float) Math.sin(time * 1.2f) * 0.035f - (enemyDodge > 0f ? (float) Math.sin((1f-enemyDodge/0.68f)*Math.PI)*0.09f : 0); }
        // An attack can cause a knockout, and the rest of the step must not run after that.
        if (playerAttack != null) advanceAttack(playerAttack, dt); if (!active()) return;
        if (enemyAttack != null) advanceAttack(enemyAttack, dt); if (!active()) return;
        if (playerAttack == null && dodgeAge < 0f && queued != null) {
            String next = queued; queued = null; requestedTechnique = queuedTechnique; queuedTechnique = null;
            float queuedCost = requestedTechnique != null && requestedTechnique.optBoolean("combo") ? SPECIAL_COST : cost(next);
            // Costs are rechecked at release because energy may have changed. A buffered input
            // that can't be afforded is dropped without notice.
            if (energy >= queuedCost) startAttack(next); requestedTechnique = null;
        }
        enemyTimer -= dt;
        if (enemyTimer <= 0f && enemyAttack == null) {
            // On difficulty 0 the enemy always uses X. Otherwise turns cycle X, B, X, A, and every
            // fourth turn is a special with 22 damage.
            enemyTurn++; String enemyKey = difficulty == 0 ? "X"
                : new String[]{"A", "X", "B", "X"}[enemyTurn % 4];
            boolean special = difficulty > 0 && enemyTurn % 4 == 0;
            enemyAttack = new Attack(enemyKey, true, special, enemyX, enemyY, playerX, playerY,
                special ? enemyName + " · ráfaga" : enemyName, enemyElement);
            enemyAttack.damage = difficulty == 0 ? 12 : special ? 22 : difficulty == 2 ? 16 : 14;
            // enemyTimer keeps counting down during an enemy attack, and this interval is reset
            // only when a new attack launches.
            enemyTimer = difficulty == 0 ? 2.8f : difficulty == 1 ? 1.95f : 1.45f;
            if (listener != null) listener.attackStarted(enemyAttack);
        }
    }
    private void advanceAttack(Attack a, float dt) {
        a.age += dt;
        // landed makes the impact happen once, at windup + travel, while the attack stays alive
        // until its full duration.
        if (!a.landed && a.age >= a.windup + a.travel) {
            a.landed = true; boolean blocked;
            // The player avoids a hit by being 0.06–0.48 s into a dodge, or by standing more than
            // 0.11 from the aimed point with x weighted 1.6. For example, moving 0.07 sideways
            // gives 0.112 and a miss.
            if (a.enemy) blocked = dodgeAge >= 0.06f && dodgeAge <= 0.48f || Math.hypot((playerX-a.targetX)*1.6f, playerY-a.targetY) > 0.11f;
            else blocked = enemyDodge > 0f && !a.special;
            // Guard reduces damage to a third with a minimum of 1, for example 14 to 4. It changes
            // the attack itself, so the Hit records the reduced value.
            if (!a.enemy && !blocked && enemyGuard > 0f && !a.special) a.damage = Math.max(1, a.damage / 3);
            // Avoiding an enemy attack refunds 8 energy.
            if (a.enemy) { if (!blocked) { playerHp = Math.max(0, playerHp - a.damage); playerHit = 0.38f; } else energy = Math.min(100f, energy + 8f); }
            else if (!blocked) { enemyHp = Math.max(0, enemyHp - a.damage); enemyHit = 0.38f; }
            hits.add(new Hit(a, blocked, time)); if (listener != null) listener.impact(a, blocked);
            // Knockout clears both attacks and every pending input and movement, then returns
            // before the removal check below.
            if (playerHp == 0 || enemyHp == 0) { phase = Phase.KNOCKOUT; endingTime = 0; enemyAttack = null; playerAttack = null; queued = null; queuedTechnique = null; vx = vy = inputX = inputY = 0; dodgeAge = -1f; if (listener != null) listener.outcome(won()); return; }
        }
        if (a.age >= a.duration()) { if (a.enemy) enemyAttack = null; else playerAttack = null; }
    }
    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
}
