/*
 * Builds avatar sprites and draws them with stature scaling, idle breathing and a procedural leg
 * swing. Standing frames come from fixed rectangles in one atlas, and walking frames come from
 * rectangles read from a JSON asset for a second atlas. sprite() cuts a frame, shifts its
 * teal-range hues to the chosen palette and caches it under an integer key. drawWorld() picks the
 * frame column from the movement flags, then draws either the whole sprite or a torso plus two
 * rotating leg halves. release() recycles every bitmap, so no drawing may follow it.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Avatar sprites cut from a standing and a walking atlas, recoloured per palette and cached. */
final class AvatarArt {
    static final String[] MODELS = {"Senderista", "Exploradora", "Viajero"};
    static final String[] COLORS = {"Marea", "Océano", "Ámbar", "Aurora", "Amatista"};
    static final int[] SWATCHES = {0xFF149B91, 0xFF428AD5, 0xFFD5A244, 0xFFC76291, 0xFF9574CF};
    /**
     * Indexed by palette like COLORS and SWATCHES; entry 0 is never read because palette 0 keeps
     * the atlas colours.
     */
    private static final float[] HUES = {174, 210, 38, 334, 266};
    /**
     * Each row is {x, y, width, height} in the standing atlas, four columns per model, so the
     * index is model * 4 + column.
     */
    private static final int[][] RECTS = {
        {239, 12, 126, 338}, {522, 17, 138, 336}, {807, 18, 134, 337}, {1084, 19, 126, 332},
        {239, 370, 125, 340}, {523, 369, 135, 344}, {807, 373, 131, 340}, {1086, 370, 123, 340},
        {240, 726, 124, 343}, {521, 727, 139, 346}, {806, 728, 133, 345}, {1084, 728, 125, 340}
    };
    private final Bitmap atlas, walkAtlas;
    /**
     * Eighteen rows are three models times six walk columns, indexed model * 6 + column.
     */
    private final int[][] walkRects = new int[18][4];
    private final HashMap<Integer, Bitmap> frames = new HashMap<>();

    AvatarArt(Context c) {
        atlas = VillageView.load(c, R.drawable.avatar_v22, 1);
        walkAtlas = VillageView.load(c, R.drawable.avatar_walk_v74, 1);
        try (InputStream input = c.getAssets().open("avatar-walk-rects.json")) {
            JSONArray rows = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            // Each row must hold at least four integers, or getJSONArray/getInt throw and
            // construction fails with the wrapped exception below.
            for (int i = 0; i < 18; i++) for (int j = 0; j < 4; j++) walkRects[i][j] = rows.getJSONArray(i).getInt(j);
        } catch (Exception error) { throw new IllegalStateException("Avatar frames missing", error); }
    }

    /**
     * Missing keys read as 0, and so do out-of-range values: a palette of 7 or -1 with max 4 both
     * become 0.
     */
    static int value(JSONObject a, String key, int max) {
        int v = a == null ? 0 : a.optInt(key);
        return v < 0 || v > max ? 0 : v;
    }

    /**
     * Returns a normalised copy whose name defaults to "". If building it throws, an empty object
     * is returned, which value() reads as all zeros.
     */
    static JSONObject read(JSONObject a) {
        try {
            return new JSONObject().put("model", value(a, "model", 2)).put("palette", value(a, "palette", 4))
                .put("stature", value(a, "stature", 2)).put("name", a != null ? a.optString("name", "") : "");
        } catch (Exception e) { return new JSONObject(); }
    }

    private Bitmap sprite(int model, int palette, int col, boolean walk) {
        // palette * 6 + column is at most 29, so model * 40 keeps models apart, and 1000 separates
        // walk frames: model 2, palette 3, walk column 5 gives 1103.
        int key = (walk ? 1000 : 0) + model * 40 + palette * 6 + col;
        if (frames.containsKey(key)) return frames.get(key);
        int[] r = walk ? walkRects[model * 6 + col] : RECTS[model * 4 + col];
        // The copy is mutable ARGB_8888, which setPixels below needs.
        Bitmap b = Bitmap.createBitmap(walk ? walkAtlas : atlas, r[0], r[1], r[2], r[3]).copy(Bitmap.Config.ARGB_8888, true);
        if (palette > 0) {
            int[] pixels = new int[r[2] * r[3]];
            b.getPixels(pixels, 0, r[2], 0, 0, r[2], r[3]);
            float[] hsv = new float[3];
            for (int i = 0; i < pixels.length; i++) {
                if (Color.alpha(pixels[i]) == 0) continue;
                Color.colorToHSV(pixels[i], hsv);
                // Only visible, saturated, not-too-dark pixels with hue 145–205 are shifted. Alpha
                // is kept, so soft edges stay soft.
                if (hsv[0] < 145 || hsv[0] > 205 || hsv[1] < .30f || hsv[2] < 20f / 255f) continue;
                // Only the hue changes; saturation and value stay, so palette 2 turns these pixels
                // to hue 38 with their original shading.
                hsv[0] = HUES[palette];
                pixels[i] = Color.HSVToColor(Color.alpha(pixels[i]), hsv);
            }
            b.setPixels(pixels, 0, r[2], 0, 0, r[2], r[3]);
        }
        frames.put(key, b);
        return b;
    }

    void draw(Canvas canvas, Paint p, JSONObject a, float cx, float cy, float h, boolean moving, boolean up, boolean left, long time, boolean reduced) {
        // A step of time / 115 makes one full leg cycle last about 723 ms.
        drawWorld(canvas, p, a, cx, cy, h, moving, up, left, false, time, time / 115f, reduced);
    }

    void drawWorld(Canvas canvas, Paint p, JSONObject a, float cx, float cy, float h, boolean moving, boolean up, boolean left, boolean walkCycle, long time, float step, boolean reduced) {
        boolean legged = moving && !reduced;
        boolean procedural = legged || walkCycle;
        // Walking uses the walk atlas: column 4 or 5 facing up, 2 or 3 when walkCycle is set,
        // otherwise 0 or 1, with the +1 on the negative half of the swing. Standing uses column 3
        // facing up, else 0.
        int column = procedural ? (up ? 4 : walkCycle ? 2 : 0) + (legged && Math.sin(step) < 0 ? 1 : 0) : (up ? 3 : 0);
        Bitmap b = sprite(value(a, "model", 2), value(a, "palette", 4), column, procedural);
        int stature = value(a, "stature", 2);
        // Stature 1 shrinks and 2 grows the body, so h = 200 with stature 2 gives 217.
        float body = h * new float[] {1f, .915f, 1.085f}[stature];
        // Idle breathing scales height by at most ±0.4% with a period of about 5.65 s.
        float breathe = reduced || legged ? 1f : 1f + (float) Math.sin(time / 900.0) * .004f;
        float height = body * breathe, width = height * b.getWidth() / b.getHeight();
        // (cx, cy) is the feet point; the sprite is drawn upward from y = 0.
        canvas.save(); canvas.translate(cx, cy);
        if (left && !up) canvas.scale(-1f, 1f);
        // White is opaque, so the bitmap is drawn at full alpha.
        p.setColor(Color.WHITE);
        if (legged) {
            // The sprite is split at 59% of its height into torso and legs; a 340 px frame splits
            // at row 201.
            int split = Math.round(b.getHeight() * .59f); float k = (float) split / b.getHeight();
            // The bob uses |sin|, so it peaks twice per cycle at 1.4% of the height.
            float bob = Math.abs((float) Math.sin(step)) * height * .014f;
            float swing = (float) Math.sin(step) * 4.3f;
            // The extra pixel overlaps the leg strip to hide a seam.
            canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), split), new RectF(-width / 2, -height - bob, width / 2, -height * (1 - k) - bob + 1f), p);
            for (int side = 0; side < 2; side++) {
                // Each half of the leg strip pivots at the hip line, 20% of the width off centre,
                // and the two halves rotate in opposite directions by up to 4.3 degrees.
                float pivot = (side == 1 ? 1 : -1) * width * .2f;
                canvas.save(); canvas.translate(pivot, -height * (1 - k)); canvas.rotate((side == 1 ? -1 : 1) * swing);
                canvas.drawBitmap(b, new Rect(b.getWidth() * side / 2, split, b.getWidth() * (side + 1) / 2, b.getHeight()),
                    new RectF((side == 1 ? 0 : -width / 2) - pivot, -1f, (side == 1 ? width / 2 : 0) - pivot, height * (1 - k) + 1f), p);
                canvas.restore();
            }
        } else {
            canvas.drawBitmap(b, null, new RectF(-width / 2, -height, width / 2, 0), p);
        }
        canvas.restore();
    }

    void release() { for (Bitmap b : frames.values()) b.recycle(); frames.clear(); atlas.recycle(); walkAtlas.recycle(); }
}
