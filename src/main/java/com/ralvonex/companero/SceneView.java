/*
 * Renders a live scene from server JSON: a background picked by scene id, a companion sprite and,
 * once entered, the user's avatar, all placed in scene units (x 0–100, y roughly 23–88) that are
 * mapped onto a 3:2 stage. accept() stores the state, measures the server clock offset and swaps
 * bitmaps only when the scene or companion changes. onDraw eases a camera toward the actors, draws
 * them back to front with care effects and overlays, and reschedules itself while active. Taps and
 * D-pad keys go through walk(), which writes a timed journey that position() interpolates each
 * frame. The pet's tap circle is set during drawing, so taps act on the last drawn frame.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.Consumer;

import org.json.JSONObject;

final class SceneView extends View {
    /**
     * IDS, NAMES and ART are parallel arrays indexed through index(), so their orders must match.
     */
    static final String[] IDS = {"plaza", "cascada", "refugio"};
    static final String[] NAMES = {"Plaza de Entremarea", "Cascada de Ecos", "Refugio del Vínculo"};
    static final int[] ART = {R.drawable.scene_plaza_v17, R.drawable.scene_cascada_v17,
            R.drawable.scene_refugio_v17};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final AvatarArt avatarArt;
    private Bitmap background, pet;
    boolean active = true;
    boolean entered;
    /**
     * Server time minus local time in milliseconds; now() adds it so journeys and care windows
     * stamped by the server line up with local drawing.
     */
    long offset;
    private JSONObject state, avatar;
    private String backgroundId = "", petId = "", petForm = "", lastMoment = "";
    /**
     * Stage geometry is recomputed in onDraw and reused by drawActor and the touch mapping; hitR
     * of 0 means there is no tappable pet.
     */
    private float left, top, stageW, stageH, hitX, hitY, hitR;
    /**
     * cameraReady false makes the next frame snap the camera to its target instead of easing,
     * which avoids a long pan after the background changes.
     */
    private boolean closeCamera, cameraReady;
    private float cameraX, cameraY, zoom = 1;
    Runnable petSelected;
    Consumer<String> momentChanged;

    SceneView(Context context) {
        super(context);
        avatarArt = new AvatarArt(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setContentDescription("Escenario vivo. Entra y toca el suelo para caminar, o a tu Noemon para interactuar.");
    }
    /**
     * Linear search; an unknown or null id falls back to 0, the plaza.
     */
    static int index(String id) { for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i; return 0; }

    void accept(JSONObject incoming) {
        // The previous care object is read before state is overwritten so that a new care session
        // can be detected by a changed start time.
        JSONObject previousCare = state == null ? null
                : state.optJSONObject("life") == null ? null : state.optJSONObject("life").optJSONObject("care");
        state = incoming;
        // Example: serverTime 10000 and local clock 9000 give offset 1000, so now() runs 1000 ms
        // ahead of the local clock.
        offset = incoming.optLong("serverTime") - System.currentTimeMillis();
        JSONObject life = incoming.optJSONObject("life"), scene = life == null ? null : life.optJSONObject("scene");
        JSONObject care = life == null ? null : life.optJSONObject("care");
        // Only a care session with a new start moves the avatar to the care caller point; repeated
        // updates of the same session leave the avatar where it is.
        if (entered && care != null && (previousCare == null
                || previousCare.optLong("start") != care.optLong("start"))) {
            avatar = NoemonApi.body("x", care.optDouble("callerX"));
            // JSONObject.put declares a checked JSONException, which is swallowed here.
            try { avatar.put("y", care.optDouble("callerY")); } catch (Exception ignored) {}
        }
        String next = scene == null ? "plaza" : scene.optString("id", "plaza");
        // The background reloads only when the scene id changes; the new bitmap is loaded before
        // the old one is recycled.
        if (!next.equals(backgroundId)) {
            Bitmap art = VillageView.load(getContext(), ART[index(next)], 1);
            if (background != null) background.recycle();
            background = art; backgroundId = next; cameraReady = false;
        }
        JSONObject companion = incoming.optJSONObject("companion");
        String id = companion == null ? "bisel" : companion.optString("id", "bisel");
        String form = companion == null ? "base" : companion.optString("form", "base");
        if (!id.equals(petId) || !form.equals(petForm)) {
            // This drawable is used only when neither catalog below knows the id; unknown ids get
            // the bisel sprite.
            int fallback = "muru".equals(id) ? R.drawable.noemon_turn_muru
                    : "trasto".equals(id) ? R.drawable.noemon_turn_trasto
                    : "nimbo".equals(id) ? R.drawable.noemon_turn_nimbo : R.drawable.noemon_turn_bisel;
            // Art lookup order: the evolution form sheet, then the expansion catalog, then the
            // fallback drawable.
            Bitmap sprite = EvolutionArt.has(id, form) ? EvolutionArt.portraitSheet(getContext(), id, form)
                    : ExpansionCatalog.find(id) != null
                    ? ExpansionCatalog.portraitSheet(getContext(), id)
                    : VillageView.load(getContext(), fallback, 2);
            if (pet != null) pet.recycle();
            pet = sprite; petId = id; petForm = form;
        }
        invalidate();
    }

    /**
     * Places the avatar just in front of and to the right of the pet. Example: pet at (52, 64)
     * gives floor 69, minX 14.55, maxX 85.45 and x 65. An ongoing care session overrides this with
     * its caller point.
     */
    void enterAvatar(boolean enter) {
        entered = enter;
        if (enter) {
            JSONObject life = state == null ? null : state.optJSONObject("life");
            float[] p = position(life, now());
            float floor = Math.min(84f, p[1] + 5f);
            float minX = 12f + (86f - floor) * .15f;
            // In cascada the right bound is narrower and grows with depth: 65 at y 23, about 83.9
            // at y 86.
            float maxX = "cascada".equals(backgroundId) ? 65f + (floor - 23f) * .30f : 100f - minX;
            avatar = NoemonApi.body("x", Math.max(minX, Math.min(maxX, p[0] + 13f)));
            try {
                avatar.put("y", floor);
                JSONObject care = life == null ? null : life.optJSONObject("care");
                if (care != null) avatar.put("x", care.optDouble("callerX"))
                        .put("y", care.optDouble("callerY"));
            } catch (Exception ignored) {}
        } else avatar = null;
        invalidate();
    }
    float[] avatarPosition() {
        return position(avatar, now());
    }
    /**
     * Walks to 7 units beside the pet on the avatar's current side and 3 units lower, which is in
     * front of it. This is ignored while care is pending.
     */
    void approachPet() {
        if (!entered || carePending() || state == null) return;
        float[] petAt = position(state.optJSONObject("life"), now());
        float[] me = avatarPosition();
        walk(petAt[0] + (me[0] < petAt[0] ? -7 : 7), petAt[1] + 3);
    }
    /**
     * Replaces any journey with a static point at the current interpolated position, which stops a
     * walk where it is.
     */
    void freezeAvatar() {
        float[] now = avatarPosition();
        avatar = NoemonApi.body("x", now[0]);
        try { avatar.put("y", now[1]); } catch (Exception ignored) {}
    }
    /**
     * Any care object counts as pending, whether its time window has begun or already ended.
     */
    boolean carePending() {
        JSONObject life = state == null ? null : state.optJSONObject("life");
        return life != null && life.optJSONObject("care") != null;
    }
    boolean toggleCamera() {
        closeCamera = !closeCamera; invalidate(); return closeCamera;
    }
    /**
     * A zero animator duration scale turns off bobbing, tilts and particles and makes the camera
     * follow instantly.
     */
    private boolean reduced() {
        return Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    /**
     * Any other kind, including "pet", falls back to "Caricias".
     */
    static String careLabel(String kind) {
        return "feed".equals(kind) ? "Compartiendo comida" : "play".equals(kind) ? "Jugando juntos"
                : "rest".equals(kind) ? "Descansando juntos" : "Caricias";
    }
    private long now() { return System.currentTimeMillis() + offset; }

    // Returns x, y and three flags: walking, heading up, heading left.
    private float[] position(JSONObject life, long now) {
        if (life == null) return new float[]{52, 64, 0, 0, 0};
        JSONObject journey = life.optJSONObject("journey");
        if (journey == null) return new float[]{(float) life.optDouble("x", 52), (float)
                life.optDouble("y", 64), 0, 0, 0};
        // t is the elapsed fraction of the journey, clamped to 0–1; the divisor is at least 1 so
        // that a zero-length journey cannot divide by zero. Example: start 1000, end 2000, now
        // 1500 gives t 0.5 and the halfway point.
        float t = Math.max(0f, Math.min(1f, (float) (now - journey.optLong("start"))
                / Math.max(1, journey.optLong("end") - journey.optLong("start"))));
        // The walking flag stays 1 until t reaches 1; the up and left flags compare the target
        // against the start.
        return new float[]{(float) (journey.optDouble("fromX") + (journey.optDouble("x")
                - journey.optDouble("fromX")) * t), (float) (journey.optDouble("fromY")
                + (journey.optDouble("y") - journey.optDouble("fromY")) * t), t < 1 ? 1 : 0,
                journey.optDouble("y") < journey.optDouble("fromY") ? 1 : 0,
                journey.optDouble("x") < journey.optDouble("fromX") ? 1 : 0};
    }

    /**
     * Starts from the current interpolated position, so a new tap mid-walk turns smoothly instead
     * of jumping.
     */
    void walk(float x, float y) {
        if (!entered || carePending()) return;
        float[] from = avatarPosition();
        // The walkable floor is a trapezoid that narrows toward the back: y 23 allows x
        // 21.45–78.55, and y 86 allows x 12–88.
        y = Math.max(23, Math.min(86, y));
        float minX = 12f + (86f - y) * .15f;
        float maxX = "cascada".equals(backgroundId) ? 65f + (y - 23f) * .30f : 100f - minX;
        x = Math.max(minX, Math.min(maxX, x));
        long at = now();
        try {
            avatar = new JSONObject().put("x", from[0]).put("y", from[1])
                    .put("journey", new JSONObject().put("fromX", from[0])
                    .put("fromY", from[1]).put("x", x).put("y", y)
                    .put("start", at).put("end", at + Math.max(400, Math.hypot(x - from[0], y - from[1]) * 120)));
        } catch (Exception ignored) {}
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        long now = now();
        JSONObject life = state == null ? null : state.optJSONObject("life");
        JSONObject scene = life == null ? null : life.optJSONObject("scene");
        float[] pos = position(life, now);
        float[] mine = entered ? avatarPosition() : null;
        // When the avatar is present the camera aims at the midpoint between it and the pet,
        // keeping both in view.
        float targetX = mine == null ? pos[0] : (mine[0] + pos[0]) / 2f;
        float targetY = mine == null ? pos[1] : (mine[1] + pos[1]) / 2f;
        if (!cameraReady) { cameraX = targetX; cameraY = targetY; cameraReady = true; }
        // Each frame closes 14% of the gap to the target; with reduced motion the gap closes at
        // once.
        boolean still = reduced(); float follow = still ? 1f : .14f;
        cameraX += (targetX - cameraX) * follow; cameraY += (targetY - cameraY) * follow;
        zoom += ((closeCamera ? 1.27f : 1f) - zoom) * follow;
        // The stage keeps a 3:2 ratio. Example: 1080×1920 portrait gives a ratio of 0.5625, so
        // baseW is max(1080, 2880) = 2880 and stageH 1920 at zoom 1.
        float baseW = w / h > 2f ? h * 1.8f : Math.max(w, h * 1.5f);
        stageW = baseW * zoom; stageH = stageW / 1.5f;
        // A stage narrower than the view is centred; otherwise the camera x is centred and left is
        // clamped to [w − stageW, 0] so no edge shows.
        left = stageW < w ? (w - stageW) / 2f : Math.max(w - stageW,
                Math.min(0f, w * .5f - cameraX / 100f * stageW));
        // Places the camera's floor point at 64% of the view height, clamped the same way
        // vertically.
        top = Math.max(h - stageH, Math.min(0f, h * .64f - ((cameraY - 23f) / 65f * .44f + .48f) * stageH));
        canvas.drawColor(0xff173d49);
        paint.setAlpha(255);
        if (background != null) {
            // When the stage does not fill the width, the background is also stretched over the
            // whole view and darkened to fill the margins.
            if (stageW < w) {
                canvas.drawBitmap(background, null, new RectF(0, 0, w, h), paint);
                paint.setColor(0xb0061b29); canvas.drawRect(0, 0, w, h, paint); paint.setAlpha(255);
            }
            canvas.drawBitmap(background, null, new RectF(left, top, left + stageW, top + stageH), paint);
        }
        String light = scene == null ? "day" : scene.optString("light", "day");
        if (!"day".equals(light)) {
            paint.setColor("night".equals(light) ? 0x9c07133b : 0x2ba84419);
            canvas.drawRect(0, 0, w, h, paint);
        }
        // The hit circle is cleared every frame, so without life data taps fall through to
        // walking.
        hitR = 0; if (life == null) return;
        JSONObject care = life.optJSONObject("care");
        // The three phases are approach before start, the care label during the window, and saving
        // the memory after end until care is cleared.
        String moment = care == null ? "" : now < care.optLong("start") ? "Se acerca a ti…"
                : now < care.optLong("end") ? careLabel(care.optString("kind")) : "Guardando recuerdo…";
        if (!moment.equals(lastMoment)) {
            lastMoment = moment;
            // Posted so the callback runs outside drawing; the active check skips it if release()
            // ran in between.
            if (momentChanged != null) post(() -> { if (active) momentChanged.accept(moment); });
        }
        // A ring marks where the avatar's current walk ends; the walking flag implies the avatar
        // has a journey.
        if (mine != null && mine[2] > 0) {
            JSONObject j = avatar.optJSONObject("journey");
            float aimX = left + (float) j.optDouble("x") / 100f * stageW;
            float aimY = top + (((float) j.optDouble("y") - 23f) / 65f * .44f + .48f) * stageH;
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
            paint.setColor(0xb0c5fff0);
            canvas.drawOval(aimX - dp(16), aimY - dp(7), aimX + dp(16), aimY + dp(7), paint);
            paint.setStyle(Paint.Style.FILL);
        }
        // The actor with the smaller y is further back and is drawn first so that the nearer one
        // overlaps it.
        if (mine != null && mine[1] < pos[1]) drawActor(canvas, mine, true, now, life);
        drawActor(canvas, pos, false, now, life);
        if (mine != null && mine[1] >= pos[1]) drawActor(canvas, mine, true, now, life);
        if (care != null && now >= care.optLong("start") && now < care.optLong("end")) {
            float cx = left + pos[0] / 100f * stageW, cy = top + ((pos[1] - 23f) / 65f * .44f + .48f) * stageH;
            String kind = care.optString("kind"), symbol = "rest".equals(kind) ? "z" : "pet".equals(kind) ? "♥" : "play".equals(kind) ? "✦" : "+";
            paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(dp(22));
            for (int i = 0; i < 3; i++) {
                // The three symbols are staggered by a third of a 1.5 s cycle; sine alpha fades
                // each in and out as it rises 55 dp.
                float t = still ? .5f : ((now - care.optLong("start")) / 1500f + i / 3f) % 1f;
                paint.setColor("pet".equals(kind) ? 0xffffb4cf : 0xffc5fff0);
                paint.setAlpha((int) (Math.sin(t * Math.PI) * 230));
                canvas.drawText(symbol, cx + (i - 1) * dp(22), cy - Math.min(w, h) * .25f - dp(55) * t, paint);
            }
            paint.setAlpha(255);
        }
        // Transparent at the centre and darkening toward the edges, as a vignette.
        paint.setShader(new RadialGradient(w * .5f, h * .5f, Math.max(w, h) * .75f,
                new int[]{0x00001b25, 0x00001b25, 0x45001b25}, new float[]{0, .25f, 1},
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint); paint.setShader(null);
        if (!still && ("night".equals(light) || "cascada".equals(backgroundId))) {
            paint.setColor("night".equals(light) ? 0x84ffeda9 : 0x47edfff5);
            for (int i = 0; i < 14; i++) {
                // Fourteen motes drift right and wrap with modulo; vertical sway stays inside a
                // band that starts at 20% of the height.
                float sx = (float) ((i * dp(87) + now / 90.0) % w);
                float sy = h * .20f + (float) (((i * dp(61) + Math.sin(now / 1500.0 + i) * dp(12)) % (h * .62)));
                canvas.drawCircle(sx, sy, dp(1.5f), paint);
            }
        }
        // Frame loop at about 30 fps; it stops while inactive or hidden and resumes on the next
        // invalidate.
        if (active && isShown()) postInvalidateDelayed(33);
    }

    private void drawActor(Canvas canvas, float[] p, boolean human, long now, JSONObject life) {
        // Depth scales actors from 0.72 at y 23 to 1.32 at y 88, so nearer actors look larger.
        float cx = left + p[0] / 100f * stageW, cy = top + ((p[1] - 23f) / 65f * .44f + .48f) * stageH;
        float depth = .72f + (p[1] - 23f) / 65f * .60f;
        float size = Math.min(getWidth(), getHeight()) * (human ? .31f : .26f) * depth * zoom;
        float bob = reduced() ? 0 : p[2] > 0 ? (float) Math.sin(now / 110.0) * dp(2)
                : human ? 0 : (float) Math.sin(now / 650.0) * dp(1);
        JSONObject care = life.optJSONObject("care");
        boolean caring = care != null && now >= care.optLong("start") && now < care.optLong("end");
        String careKind = caring ? care.optString("kind") : "";
        String action = caring ? careLabel(careKind) : life.optString("activity");
        // A standing actor hops while playing; the human hops less and its phase is offset so the
        // two do not move in step.
        if (!reduced() && p[2] == 0 && (careKind.equals("play") || !human && action.startsWith("Jugando")))
            bob -= Math.abs((float) Math.sin(now / 220.0 + (human ? .6 : 0))) * size * (human ? .04f : .14f);
        // Soft radial shadow ellipse under the actor's feet.
        paint.setShader(new RadialGradient(cx, cy, Math.max(1f, size * .30f), 0x8008251e,
                0x0008251e, Shader.TileMode.CLAMP));
        canvas.drawOval(cx - size * .28f, cy - size * .065f, cx + size * .28f, cy + size * .065f, paint);
        paint.setShader(null); paint.setAlpha(255);
        JSONObject scene = life.optJSONObject("scene");
        String light = scene == null ? "day" : scene.optString("light");
        // Night and sunset tint the sprites by multiplying their colour channels.
        if ("night".equals(light))
            paint.setColorFilter(new LightingColorFilter(0xffcedbe8, 0));
        else if ("sunset".equals(light))
            paint.setColorFilter(new LightingColorFilter(0xffffe2c7, 0));
        float tilt = reduced() ? 0 : caring ? ((human ? -1 : 1) * (float) Math.sin(now /
                (careKind.equals("pet") ? 330.0 : 480.0)) * 2.6f) : p[2] > 0
                ? (float) Math.sin(now / 150.0) * 1.6f : 0;
        canvas.save(); canvas.rotate(tilt, cx, cy);
        if (human) {
            JSONObject pose = life.optJSONObject("avatar");
            avatarArt.draw(canvas, paint, pose, cx, cy + bob, size, p[2] > 0, p[3] > 0, p[4] > 0, now, reduced());
            canvas.restore(); paint.setColorFilter(null);
            String name = pose == null ? "" : pose.optString("name");
            tag(canvas, name.isEmpty() ? "Tú" : name, cx, cy - size - dp(8)); return;
        }
        if (pet == null) { canvas.restore(); paint.setColorFilter(null); return; }
        // The pet sheet is a 2×2 grid: column 1 is used only while walking left, row 1 while
        // heading up.
        int col = p[2] > 0 && p[4] > 0 ? 1 : 0, row = p[3] > 0 ? 1 : 0;
        float artHeight = size;
        // Eating squashes the sprite slightly with a chewing wobble; resting or sleeping squashes
        // it to 82%.
        if (careKind.equals("feed") || action.startsWith("Comiendo")) artHeight *= .93f +
                (reduced() ? 0 : (float) Math.sin(now / 150.0) * .025f);
        if (careKind.equals("rest") || action.startsWith("Descansando")
                || action.startsWith("Durmiendo"))
            artHeight *= .82f;
        if (careKind.equals("pet") && !reduced())
            artHeight *= .96f + (float) Math.sin(now / 240.0) * .025f;
        canvas.drawBitmap(pet, new Rect(pet.getWidth() * col / 2, pet.getHeight() * row / 2,
                pet.getWidth() * (col + 1) / 2, pet.getHeight() * (row + 1) / 2),
                new RectF(cx - size / 2, cy - artHeight + bob, cx + size / 2, cy + bob), paint);
        canvas.restore(); paint.setColorFilter(null);
        // The tap target is a circle centred 0.42 × size above cy, with radius 0.45 × size.
        hitX = cx; hitY = cy - size * .42f; hitR = size * .45f;
        // The name pill goes below the feet; an ongoing activity pill goes above the head only
        // when no care is shown.
        tag(canvas, EvolutionArt.name(petId, petForm), cx, cy + dp(19));
        if (!caring && (action.startsWith("Comiendo") || action.startsWith("Jugando")
                || action.startsWith("Descansando") || action.startsWith("Durmiendo")))
            tag(canvas, action.startsWith("Comiendo") ? "Comiendo" : action.startsWith("Jugando")
                    ? "Jugando" : "Descansando", cx, cy - size - dp(4));
    }

    // Fit the text into a pill so no name or care action can cross the frame.
    private void tag(Canvas c, String text, float centerX, float y) {
        paint.setTextSize(dp(11)); paint.setTypeface(Typeface.DEFAULT_BOLD);
        float width = Math.min(dp(170), paint.measureText(text) + dp(18));
        centerX = Math.max(width / 2f + dp(4), Math.min(getWidth() - width / 2f - dp(4), centerX));
        paint.setColor(0xe6051c2d);
        c.drawRoundRect(centerX - width / 2f, y - dp(16), centerX + width / 2f, y + dp(8),
                dp(10), dp(10), paint);
        paint.setColor(0xffedfff8); paint.setTextAlign(Paint.Align.CENTER);
        while (paint.measureText(text) > width - dp(12) && text.length() > 2)
            text = text.substring(0, text.length() - 2) + "…";
        c.drawText(text, centerX, y, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Consuming ACTION_DOWN is what lets ACTION_UP reach this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            if (entered) {
                // Uses the hit circle from the last drawn frame; a tap outside it walks there.
                if (hitR > 0 && Math.hypot(event.getX() - hitX, event.getY() - hitY)
                        < hitR) {
                    if (petSelected != null) petSelected.run();
                } else walk((event.getX() - left) / stageW * 100f,
                        ((event.getY() - top) / stageH - .48f) / .44f * 65f + 23f);
            }
        }
        return true;
    }
    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if (entered) {
            float[] p = avatarPosition();
            // Each D-pad press walks 5 scene units from the current interpolated position.
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) { walk(p[0] - 5, p[1]); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) { walk(p[0] + 5, p[1]); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_UP) { walk(p[0], p[1] - 5); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) { walk(p[0], p[1] + 5); return true; }
        }
        return super.onKeyDown(code, event);
    }
    /**
     * Returns true so the click counts as handled even when no click listener is set.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Stops the frame loop and posted callbacks and recycles both bitmaps; the view should not be
     * drawn afterwards.
     */
    void release() {
        active = false; avatarArt.release();
        if (background != null) background.recycle();
        if (pet != null) pet.recycle();
    }
    /**
     * Converts dp to pixels with the display density.
     */
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
