/*
 * Builds a six-move combat set for an id, taking the source from ExpansionCatalog or, failing
 * that, from the shared-combat.json asset. Each move gets its slot index and a visual, and the
 * source's combos are attached. Any missing data surfaces as an IllegalStateException naming the
 * id.
 */
package com.ralvonex.companero;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class BattleCatalogue {
    static final String[] KEYS = {"A", "B", "X", "Y", "L", "R"};
    /**
     * Visuals are assigned by slot position, and they overwrite any visual in the source move.
     */
    static final String[] VISUALS = {"pulse", "orbit", "slash", "burst", "ram", "beam"};

    static JSONObject load(Context context, String id) {
        try {
            JSONObject source = ExpansionCatalog.find(id);
            if (source == null) {
                try (InputStream input = context.getAssets().open("shared-combat.json")) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] bytes = new byte[4096]; int read;
                    while ((read = input.read(bytes)) != -1) buffer.write(bytes, 0, read);
                    // The whole asset is read and parsed on every call, and getJSONObject throws
                    // if the id is absent.
                    source = new JSONObject(buffer.toString("UTF-8")).getJSONObject(id);
                }
            }
            JSONArray rawMoves = source.getJSONArray("moves"), moves = new JSONArray();
            // Exactly the first six moves are used; a source with fewer makes getString throw.
            for (int index = 0; index < 6; index++) {
                // Plain string moves get the source's element, or "" if there is none. Object
                // moves are copied through toString, so putting fields on them leaves the source
                // unchanged.
                JSONObject raw = rawMoves.optJSONObject(index), move = raw == null
                    ? new JSONObject().put("name", rawMoves.getString(index)).put("element", source.optString("element"))
                    : new JSONObject(raw.toString());
                moves.put(move.put("moveIndex", index).put("visual", VISUALS[index]));
            }
            return new JSONObject().put("moves", moves).put("combos", source.getJSONArray("combos"));
        } catch (Exception error) { throw new IllegalStateException("Missing combat catalogue: " + id, error); }
    }
}
