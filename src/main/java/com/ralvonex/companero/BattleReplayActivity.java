/*
 * Replays a saved battle from its "attacks" JSON list as a time-driven animation. The activity
 * builds the stage plus a bar with play, speed, seek and clock controls. The controls write
 * straight into the view's position, playing, speed, last and sounded fields. Each onDraw advances
 * position by elapsed wall time, recomputes health and the active hit from the whole list, and
 * posts `refresh` to sync the controls. If parsing fails, a plain text notice is shown and the
 * controls are never created.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plays back a saved battle's recorded attacks without controls or rewards. */
public final class BattleReplayActivity extends Activity {
    private ReplayView stage; private NoemonAudio audio; private SeekBar seek; private Button play;
    private TextView clock; private boolean resumed;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            // The "record" extra must be a JSON string. A missing or bad one throws into the catch
            // below.
            JSONObject record = new JSONObject(getIntent().getStringExtra("record"));
            audio = new NoemonAudio(this); stage = new ReplayView(record);
            // Restores the timeline after recreation. An older bundle without "speed" falls back
            // to 1×.
            if (saved != null) { stage.position = saved.getFloat("position"); stage.playing = saved.getBoolean("playing"); stage.speed = saved.getFloat("speed", 1); }
            FrameLayout root = new FrameLayout(this); root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
            Button close = button("×", this::finish); close.setContentDescription("Cerrar repetición"); root.addView(close, new FrameLayout.LayoutParams(dp(48), dp(44), Gravity.TOP | Gravity.END));
            LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(14), dp(4), dp(14), dp(8)); bar.setBackgroundColor(0xD9071B29);
            // Pressing play at the end restarts from 0 with every hit's sound rearmed. last = 0
            // stops the paused gap from counting as elapsed time.
            play = button(stage.playing ? "Pausar" : "Reproducir", () -> { if (stage.position >= stage.duration) { stage.position = 0; stage.sounded = -1; } stage.playing = !stage.playing; stage.last = 0; stage.invalidate(); refresh(); });
            bar.addView(play, new LinearLayout.LayoutParams(dp(102), dp(44)));
            // The button is created with an empty action and then given its real listener. The
            // listener has to refer to the `speed` button itself to relabel it.
            Button speed = button(stage.speed == 1 ? "1×" : "2×", () -> {});
            speed.setOnClickListener(ignored -> { stage.speed = stage.speed == 1 ? 2 : 1; speed.setText(stage.speed == 1 ? "1×" : "2×"); });
            bar.addView(speed, new LinearLayout.LayoutParams(dp(52), dp(44)));
            // Seek progress is in thousandths of the duration.
            seek = new SeekBar(this); seek.setMax(1000); bar.addView(seek, new LinearLayout.LayoutParams(0, dp(44), 1));
            clock = new TextView(this); clock.setTextColor(0xFFFFFFFF); clock.setTextSize(12); bar.addView(clock, new LinearLayout.LayoutParams(dp(76), -2));
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags move the timeline. Setting `sounded` to -1 lets the hit under
                // the new position sound again.
                @Override public void onProgressChanged(SeekBar s, int p, boolean user) { if (user) { stage.position = stage.duration * p / 1000f; stage.sounded = -1; stage.invalidate(); refresh(); } }
                @Override public void onStartTrackingTouch(SeekBar s) { stage.seeking = true; }
                // Clearing `last` makes the next frame restart its time base, so the drag time is
                // not added to position.
                @Override public void onStopTrackingTouch(SeekBar s) { stage.seeking = false; stage.last = 0; stage.invalidate(); }
            });
            root.addView(bar, new FrameLayout.LayoutParams(-1, dp(58), Gravity.BOTTOM)); setContentView(root); ImmersiveMode.apply(this); refresh();
        } catch (Exception error) {
            Log.e("NoemonReplay", "Invalid replay", error);
            TextView notice = new TextView(this); notice.setText("Esta batalla no tiene datos suficientes para reproducirse. Pulsa Atrás para volver."); notice.setTextColor(0xFFFFFFFF); notice.setBackgroundColor(0xFF071B29); notice.setPadding(dp(24), dp(24), dp(24), dp(24)); setContentView(notice);
        }
    }

    /**
     * Maps position to per-mille progress. For example, 7.25 s of 14.5 s gives 500. The bar is not
     * moved while the user is dragging it.
     */
    private void refresh() { if (play == null) return; play.setText(stage.playing ? "Pausar" : "Reproducir"); if (!stage.seeking) seek.setProgress((int) (stage.position * 1000 / stage.duration)); clock.setText(String.format(Locale.ROOT, "%.0f / %.0f s", stage.position, stage.duration)); }
    @Override protected void onSaveInstanceState(Bundle out) { if (stage != null) { out.putFloat("position", stage.position); out.putBoolean("playing", stage.playing); out.putFloat("speed", stage.speed); } super.onSaveInstanceState(out); }
    /**
     * Clearing `last` on resume keeps the time spent in the background from being counted as
     * playback.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; if (stage != null) { stage.last = 0; stage.invalidate(); } ImmersiveMode.apply(this); }
    @Override protected void onPause() { resumed = false; if (audio != null) audio.stop(); super.onPause(); }
    @Override protected void onDestroy() { if (audio != null) audio.close(); if (stage != null) stage.release(); super.onDestroy(); }

    private Button button(String text, Runnable action) { Button button = new Button(this); button.setText(text); button.setTextSize(13); button.setAllCaps(false); button.setTextColor(0xFF78F3D1); button.setBackgroundColor(0); button.setPadding(0, 0, 0, 0); button.setOnClickListener(view -> action.run()); return button; }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * A full-screen canvas that draws the arena, both fighters, the active projectile, health bars
     * and captions for the current `position`.
     */
    private final class ReplayView extends View {
        final JSONObject record; final JSONArray hits; final float duration; final String companionId, companionForm; final ArenaScenery scenery;
        final Bitmap own, other; final Rect ownCrop, otherCrop; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * `last` is the nanoTime of the previous frame, where 0 means none yet. `sounded` is the
         * index of the hit whose sound last played, where -1 means none.
         */
        long last; float speed = 1, position; boolean playing = true, seeking; int sounded = -1;
        ReplayView(JSONObject source) throws Exception {
            super(BattleReplayActivity.this);
            record = source; hits = source.getJSONArray("attacks");
            if (hits.length() == 0) throw new IllegalArgumentException("No attacks");
            // The last entry is treated as the final hit, and two seconds are added for the
            // ending. For example, a final hit at 12.5 s gives a 14.5 s timeline.
            duration = (float) hits.getJSONObject(hits.length() - 1).getDouble("atSeconds") + 2;
            // Rejects NaN, non-positive or over-one-hour timelines before any drawing depends on
            // them.
            if (!Float.isFinite(duration) || duration <= 0 || duration > 3600) throw new IllegalArgumentException("Invalid timeline");
            JSONObject definition = ResidentCatalog.find(BattleReplayActivity.this, source.getString("opponentId")); if (definition == null) throw new IllegalArgumentException("Unknown opponent");
            // A record without companion fields shows "bisel" in its "base" form.
            companionId = source.optString("companionId", "bisel"); companionForm = source.optString("companionForm", "base"); own = BattleSprites.atlas(BattleReplayActivity.this, companionId, companionForm); ownCrop = BattleSprites.source(companionId, companionForm, 0); other = ResidentCatalog.sheet(BattleReplayActivity.this, definition); otherCrop = ResidentCatalog.crop(definition, other); scenery = new ArenaScenery(BattleReplayActivity.this);
            setContentDescription("Repetición de impactos guardados, sin mandos ni recompensas.");
        }
        void release() { }

        @Override protected void onDraw(Canvas canvas) {
            // Nothing is drawn once the companion bitmap has been recycled.
            if (own.isRecycled()) return;
            // Each frame advances by real elapsed time, capped at 0.1 s and then multiplied by
            // speed. For example, a 250 ms stall at 2× adds 0.2 s. Reaching the end stops
            // playback.
            long now = System.nanoTime(); if (last != 0 && playing && resumed && !seeking) position = Math.min(duration, position + Math.min(.1f, (now - last) / 1_000_000_000f) * speed); last = now; if (position >= duration) playing = false;
            float w = getWidth(), h = getHeight(); scenery.draw(canvas, w, h, position);
            int myHealth = 100, foeHealth = 100; JSONObject current = null; float moment = 0; String line = "Preparados";
            // Health is rebuilt from 100 each frame by subtracting every hit at or before
            // position, so seeking backwards works. Opponent hits lower the companion's bar, and
            // any other actor lowers the opponent's. A hit is current from 0.65 s before to 0.5 s
            // after its time, with `moment` running 0..1 over those 1.15 s. A later overlapping
            // hit replaces an earlier one. Its sound plays once per index while playing.
            for (int index = 0; index < hits.length(); index++) { JSONObject hit = hits.optJSONObject(index); if (hit == null) continue; float at = (float) hit.optDouble("atSeconds", 0); if (at <= position) { if ("opponent".equals(hit.optString("actor"))) myHealth = Math.max(0, myHealth - hit.optInt("damage")); else foeHealth = Math.max(0, foeHealth - hit.optInt("damage")); line = hit.optString("name"); } if (position >= at - .65f && position < at + .5f) { current = hit; moment = (position - (at - .65f)) / 1.15f; if (playing && !seeking && index != sounded) { sounded = index; audio.play("opponent".equals(hit.optString("actor")) ? record.optString("opponentId") : record.optString("companionId"), "attack", hit.optString("name"), hit.optString("element")); } } }
            // The lunge offset follows a sine arc. It peaks at 8% of the width when moment is 1/3
            // and is back to 0 from moment 2/3 onward.
            boolean opponentAttack = current != null && "opponent".equals(current.optString("actor")); float lunge = current == null ? 0 : (float) Math.sin(Math.min(1, moment * 1.5f) * Math.PI) * w * .08f;
            // When the companion attacks, the pose is frame 1 before moment 0.22, frame 2 until
            // 0.72, then frame 0. For example, moment 0.5 gives frame 2. When the opponent
            // attacks, after moment 0.56 the companion shows frame 1 if the hit was dodged and
            // frame 3 if not.
            fighter(canvas, own, BattleSprites.source(companionId, companionForm, current == null ? 0 : !opponentAttack ? (moment < .22f ? 1 : moment < .72f ? 2 : 0) : moment > .56f ? (current.optBoolean("dodged") ? 1 : 3) : 0), w * .28f + (opponentAttack ? 0 : lunge), h * .79f, h * .50f, false);
            fighter(canvas, other, otherCrop, w * .73f - (opponentAttack ? lunge : 0), h * .76f, h * .49f, true);
            // Travel reaches 1 at moment 0.565, which is 0.65/1.15, so the shot lands exactly at
            // the hit's recorded time. After that, 12 dots at 30° steps spread outward from the
            // target, and the damage or the dodge label is shown.
            if (current != null) { int color = ArenaScenery.elementColor(current.optString("element")); float travel = Math.min(1, moment / .565f); float startX = w * (opponentAttack ? .73f : .28f), endX = w * (opponentAttack ? .28f : .73f), shotX = startX + (endX - startX) * travel, shotY = h * .56f - (float) Math.sin(travel * Math.PI) * h * .08f; paint.setColor(color); if (travel < 1) { paint.setStrokeWidth(h * .009f); canvas.drawLine(shotX - (endX - startX) * .09f, shotY, shotX, shotY, paint); canvas.drawCircle(shotX, shotY, h * .025f, paint); paint.setColor(0xFFFFFFFF); canvas.drawCircle(shotX, shotY, h * .01f, paint); } else { float burst = (moment - .565f) * h * .45f; for (int petal = 0; petal < 12; petal++) { double angle = petal * Math.PI / 6; canvas.drawCircle(endX + (float) Math.cos(angle) * burst, h * .56f + (float) Math.sin(angle) * burst, h * .007f, paint); } text(canvas, current.optBoolean("dodged") ? "ESQUIVADO" : "−" + current.optInt("damage"), endX, h * .39f, h * .055f, color); } line = current.optString("name"); }
            bar(canvas, w * .04f, w * .39f, h * .17f, myHealth, 0xFF78F3D1); bar(canvas, w * .61f, w * .92f, h * .17f, foeHealth, 0xFFFA9A87);
            text(canvas, record.optString("companionName"), w * .215f, h * .135f, h * .040f, 0xFFFFFFFF); text(canvas, record.optString("opponentName"), w * .765f, h * .135f, h * .040f, 0xFFFFFFFF); text(canvas, "REPETICIÓN · IMPACTOS REGISTRADOS", w * .5f, h * .055f, h * .028f, 0xFF78F3D1); text(canvas, line, w * .5f, h * .29f, h * .035f, 0xFFFFFFFF); text(canvas, "Recreación visual; no incluye los desplazamientos originales", w * .5f, h * .83f, h * .025f, 0xFFD1E5ED);
            // Redraws continue only while the activity is resumed, playing and not being dragged.
            // Otherwise frames stop until something calls invalidate.
            post(BattleReplayActivity.this::refresh); if (resumed && playing && !seeking) postInvalidateOnAnimation();
        }
        /**
         * Draws a shadow ellipse, then the sprite with its bottom edge on `feet`, bobbing slightly
         * with position. The crop is scaled to heightPx tall and heightPx wide. `flip` mirrors the
         * sprite around its centre so the opponent faces left.
         */
        private void fighter(Canvas canvas, Bitmap sheet, Rect source, float cx, float feet, float heightPx, boolean flip) { paint.setColor(0x85000A12); canvas.drawOval(cx - heightPx * .27f, feet - heightPx * .05f, cx + heightPx * .27f, feet + heightPx * .015f, paint); paint.setColor(0xFFFFFFFF); canvas.save(); canvas.translate(cx, feet - (float) Math.sin(position * 3) * heightPx * .008f); if (flip) canvas.scale(-1, 1); canvas.drawBitmap(sheet, source, new RectF(-heightPx * .5f, -heightPx, heightPx * .5f, 0), paint); canvas.restore(); }
        /**
         * Draws a dark track, then a fill proportional to value out of 100. For example, 40 fills
         * 40% of the span.
         */
        private void bar(Canvas canvas, float left, float right, float y, int value, int color) { paint.setColor(0xFF061524); canvas.drawRoundRect(left, y, right, y + getHeight() * .025f, 6, 6, paint); paint.setColor(color); canvas.drawRoundRect(left, y, left + (right - left) * value / 100, y + getHeight() * .025f, 6, 6, paint); }
        private void text(Canvas canvas, String value, float cx, float baseline, float size, int color) { paint.setColor(color); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size); canvas.drawText(value, cx, baseline, paint); }
    }
}
