/*
 * Turns a companion id and pad key into a move name and an element. Ids that ExpansionCatalog
 * finds are read from their JSON entry, and the rest fall back to four built-in move sets. An id
 * that is not one of the three named base species gets the last set and "light".
 */
package com.ralvonex.companero;

import org.json.JSONArray;
import org.json.JSONObject;

/** Move and element names for each companion species, from the expansion catalog or the base set. */
final class BattleMoves {
    static String name(String actor, String key, boolean special) {
        JSONObject expansion = ExpansionCatalog.find(actor);
        // For an expansion species, a special move is its "signature" text with " total" appended.
        // Otherwise the "moves" array is indexed with the same key mapping as the base sets.
        if (expansion != null) return special ? expansion.optString("signature") + " total" :
            expansion.optJSONArray("moves").optString("B".equals(key) ? 1 : "X".equals(key) ? 2 : 0);
        String[] moves = "muru".equals(actor) ? new String[]{"Faro de Reintento", "Escudo de Ascua", "Puerta Resonante", "Muralla Resonante"}
            : "trasto".equals(actor)
            ? new String[]{"Martillo Remiendo", "Ensamble Salvaje", "Marea de Piezas", "Forja Salvaje"}
            : "nimbo".equals(actor)
            ? new String[]{"Velo de Niebla", "Sombra Privada", "Aurora Silenciosa", "Eclipse Privado"}
            : new String[]{"Corte de Instante", "Prisma Repetido", "Segundo Suspendido", "Prisma Fractal"};
        // A special move always takes index 3. Otherwise "B" maps to 1, "X" to 2, and any other
        // key, including null, maps to 0, so "A" and "Y" give the same move.
        return moves[special ? 3 : "B".equals(key) ? 1 : "X".equals(key) ? 2 : 0];
    }

    static String element(String actor) {
        // The base ids map to fire, metal and mist, and any other id maps to light.
        return ExpansionCatalog.find(actor) != null ? ExpansionCatalog.find(actor).optString("element") : "muru".equals(actor) ? "fire" : "trasto".equals(actor) ? "metal" : "nimbo".equals(actor) ? "mist" : "light";
    }
}
