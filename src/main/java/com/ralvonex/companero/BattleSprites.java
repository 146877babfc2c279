/*
 * Supplies the bitmap and crop rectangle for a companion's battle pose. Expansion species and
 * forms with evolution art are sent to ExpansionCatalog or EvolutionArt. Base species come from
 * one shared atlas, where a row is chosen by species and a column by frame. `groundedSource` can
 * further trim any crop to its visible pixels, with results cached per bitmap.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Battle sprite atlas: four poses for each of the four base Noemon. */
final class BattleSprites {
    /**
     * Loaded lazily by the synchronized `atlas(Context)` and then shared by all callers.
     */
    private static Bitmap atlas;
    /**
     * Keyed weakly by bitmap, so a sheet's cached crops can be dropped once the sheet is
     * unreachable. The inner key is the nominal rect's flattened string.
     */
    private static final WeakHashMap<Bitmap, Map<String, Rect>> grounded = new WeakHashMap<>();
    /**
     * BOUNDS is indexed [row][frame]. Each entry is left, top, right, bottom in atlas pixels, with
     * right and bottom exclusive as in Rect.
     */
    private static final int[][][] BOUNDS = {
        {{0,0,320,322},{330,0,608,322},{610,0,950,322},{956,0,1254,322}},
        {{0,323,317,634},{321,323,639,634},{640,310,995,634},{1000,323,1254,634}},
        {{0,638,308,928},{313,638,600,928},{610,638,1007,928},{1008,638,1254,928}},
        {{0,930,310,1254},{313,930,612,1254},{618,925,980,1254},{984,930,1254,1254}}
    };

    static Rect groundedSource(Bitmap sheet, Rect nominal) {
        if (sheet == null) return nominal;
        String cacheKey = nominal.flattenToString();
        Map<String, Rect> sheetRects = grounded.computeIfAbsent(sheet, ignored -> new HashMap<>());
        if (sheetRects.containsKey(cacheKey)) return sheetRects.get(cacheKey);
        // The bounds start inverted, at the far edges, so the first pixel above the alpha
        // threshold sets all four of them.
        int left = nominal.right, top = nominal.bottom, right = nominal.left, bottom = nominal.top;
        int[] pixels = new int[nominal.width()];
        // Shrinks the rect to the pixels whose alpha is above 40; cached per bitmap.
        for (int y = nominal.top; y < nominal.bottom; y++) {
            sheet.getPixels(pixels, 0, pixels.length, nominal.left, y, pixels.length, 1);
            for (int index = 0; index < pixels.length; index++) {
                if ((pixels[index] >>> 24) > 40) {
                    left = Math.min(left, nominal.left + index);
                    right = Math.max(right, nominal.left + index + 1);
                    top = Math.min(top, y);
                    // Rows are scanned top-down, so the last row with a visible pixel fixes the
                    // bottom.
                    bottom = y + 1;
                }
            }
        }
        // A region with no pixel above alpha 40 returns a copy of the nominal rect instead of an
        // empty one.
        Rect value = left < right && top < bottom
                ? new Rect(left, top, right, bottom) : new Rect(nominal);
        sheetRects.put(cacheKey, value);
        return value;
    }

    /** Loads the atlas once, without density scaling. */
    static synchronized Bitmap atlas(Context context) {
        if (atlas == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without `inScaled`, the bitmap keeps its file pixel size, so the BOUNDS coordinates
            // match on every screen density.
            options.inScaled = false;
            atlas = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.noemon_battle_poses_v14, options);
        }
        return atlas;
    }

    /** Atlas row of a base species; any other id uses row 1. */
    static int row(String speciesId) { return "muru".equals(speciesId) ? 0 : "trasto".equals(speciesId) ? 2 :
        "nimbo".equals(speciesId) ? 3 : 1; }

    static Bitmap atlas(Context context, String speciesId) {
        return ExpansionCatalog.find(speciesId) == null ? atlas(context) : ExpansionCatalog.atlas(context, speciesId);
    }

    /** Uses the evolution atlas when the form has its own art, else the species atlas. */
    static Bitmap atlas(Context context, String speciesId, String form) {
        if (EvolutionArt.has(speciesId, form)) return EvolutionArt.atlas(context);
        return atlas(context, speciesId);
    }

    static Rect source(String speciesId, String form, int frame) {
        return EvolutionArt.has(speciesId, form) ? EvolutionArt.source(speciesId, form)
            : source(speciesId, frame);
    }

    static Rect source(String speciesId, int frame) {
        if (ExpansionCatalog.find(speciesId) != null) return ExpansionCatalog.battleSource(speciesId);
        // The frame is clamped to 0..3, so 7 gives 3 and -1 gives 0. A new Rect is returned on
        // every call.
        int[] r = BOUNDS[row(speciesId)][Math.max(0, Math.min(3, frame))];
        return new Rect(r[0], r[1], r[2], r[3]);
    }
}
