/*
 * Maps the four built-in species and six advanced forms onto one 300-pixel grid in a bundled
 * atlas, with one column per species and one row per form. It also renders portrait sheets from
 * that grid and resolves display names. A name is looked up first in AdvancedForms, then in
 * ExpansionCatalog, then in a local table. A stored evolution history is normalised into a sorted
 * list, newest first, so that each non-base entry names the form it came from.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Column order of IDS and row order of FORMS fix where each cell sits in the atlas, so reordering
 * either moves every crop.
 */
final class EvolutionArt {
    static final String[] IDS = {"muru", "bisel", "trasto", "nimbo"};
    static final String[] FORMS = {"presence", "fuga", "legend", "mega", "ultra", "fusion"};
    private static Bitmap atlas;

    static int index(String[] values, String id) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(id)) return i;
        return -1;
    }

    static boolean has(String id, String form) {
        return index(IDS, id) >= 0 && index(FORMS, form) >= 0;
    }

    /**
     * Decoded once and shared. Turning off inScaled keeps the bitmap at its file size, so the
     * 300-pixel cell offsets stay valid on any screen density.
     */
    static synchronized Bitmap atlas(Context c) {
        if (atlas == null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inScaled = false;
            atlas = BitmapFactory.decodeResource(c.getResources(), R.drawable.evolution_forms_v3, o);
        }
        return atlas;
    }

    /**
     * For example, "bisel" with "legend" gives x = 300 and y = 600, so the cell is (300, 600, 600,
     * 900).
     */
    static Rect source(String id, String form) {
        int x = index(IDS, id) * 300, y = index(FORMS, form) * 300;
        return new Rect(x, y, x + 300, y + 300);
    }

    /**
     * Copies the same atlas cell into all four 256-pixel quadrants of a 512 by 512 image.
     */
    static Bitmap portraitSheet(Context c, String id, String form) {
        Bitmap out = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(out); Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++)
            g.drawBitmap(atlas(c), source(id, form), new Rect(x * 256, y * 256, (x + 1) * 256, (y + 1) * 256), p);
        return out;
    }

    static String name(String id, String form) {
        JSONObject advanced = AdvancedForms.record(id, form);
        if (advanced != null) return advanced.optString("name");
        if (ExpansionCatalog.find(id) != null) return ExpansionCatalog.name(id, form);
        String[][] names = {
            {"Murumon", "Ascuamon", "Cerrojamon", "Solembamon"},
            {"Biselmon", "Centellamon", "Veletamon", "Prismahoramon"},
            {"Trastomon", "Ensambremon", "Remiendomon", "Forjamarmon"},
            {"Nimbomon", "Caliginemon", "Panopticamon", "Aurora Veladamon"}
        };
        // Column 0 is "base". Any other form takes its FORMS index plus one, capped at 3, so
        // presence→1, fuga→2, and legend, mega, ultra and fusion all→3. An unknown form becomes 1
        // and an unknown id falls back to row 0.
        return names[Math.max(0, index(IDS, id))][!"base".equals(form) ? Math.min(3, Math.max(0, index(FORMS, form)) + 1) : 0];
    }

    static boolean valid(String form) { return "base".equals(form) || index(FORMS, form) >= 0; }

    /**
     * Orders forms from base (0) to fusion (5). Presence, fuga and any unrecognised form all share
     * rank 1.
     */
    static int rank(String form) {
        return "fusion".equals(form) ? 5 : "ultra".equals(form) ? 4 : "mega".equals(form) ? 3 : "legend".equals(form) ? 2 : "base".equals(form) ? 0 : 1;
    }

    static List<JSONObject> memories(JSONArray source) {
        List<JSONObject> all = new ArrayList<>(), out = new ArrayList<>();
        if (source != null) for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null || !valid(item.optString("form"))) continue;
            // Each entry is re-parsed from its text, so the later put of "from" changes only the
            // copy and never the caller's array.
            try { all.add(new JSONObject(item.toString())); } catch (Exception ignored) {}
        }
        // Sorts newest first by "date" as a string, then by the "at" timestamp, then puts the
        // higher-ranked form first when both tie.
        Collections.sort(all, (a, b) -> {
            int c = b.optString("date").compareTo(a.optString("date")); if (c != 0) return c;
            c = Long.compare(b.optLong("at"), a.optLong("at")); if (c != 0) return c;
            return rank(b.optString("form")) - rank(a.optString("form"));
        });
        // Base entries are dropped from the result, but they stay in all, so they can still serve
        // as the origin of a later form.
        for (int i = 0; i < all.size(); i++) {
            JSONObject item = all.get(i); String form = item.optString("form");
            if ("base".equals(form)) continue;
            // Missing origin: take the next older entry with a different form.
            if (!valid(item.optString("from"))) {
                // Because the list runs newest first, index j > i is older. If every older entry
                // shares this form, "from" stays unset.
                for (int j = i + 1; j < all.size(); j++) if (!form.equals(all.get(j).optString("form"))) {
                    try { item.put("from", all.get(j).optString("form")); } catch (Exception ignored) {}
                    break;
                }
            }
            out.add(item);
        }
        return out;
    }
}
