/*
 * Picks the care action for a companion from its satiety, energy and joy values. Each value is
 * clamped to 0..100 and divided by its own threshold, and the vital with the lowest ratio below 1
 * chooses the advice. If no vital is below its threshold, petting is suggested.
 */
package com.ralvonex.companero;

import org.json.JSONObject;

/** Care thresholds for a companion's vitals; values are clamped to the 0..100 life scale. */
final class CareGuide {
    static final class Advice {
        final String action; final String title; final String button;
        Advice(String action, String title, String button) { this.action = action; this.title = title; this.button = button; }
    }

    static int value(double raw) {
        // NaN and infinite values count as 100. Other values are rounded and clamped: 44.6 gives
        // 45, and -3 gives 0.
        return Double.isNaN(raw) || Double.isInfinite(raw) ? 100 : (int) Math.max(0, Math.min(100, Math.round(raw)));
    }

    /** Suggests the lowest clamped vital as a ratio of its care threshold. */
    static Advice suggest(JSONObject life) {
        String[] keys = {"satiety", "energy", "joy"}; int[] needs = {45, 40, 55};
        Advice[] advice = {new Advice("feed", "Le vendría bien comer", "Compartir comida"),
            new Advice("rest", "Necesita recuperar energía", "Descansar juntos"),
            new Advice("play", "Un juego puede animarlo", "Jugar juntos")};
        // Starting at 1 means only a vital strictly below its threshold can be picked. If ratios
        // tie, the earlier key wins.
        int low = -1; double lowRatio = 1;
        for (int index = 0; index < keys.length; index++) {
            // A null life object or a missing key counts as full.
            double raw = life == null ? 100 : life.optDouble(keys[index], 100);
            // For example, satiety 30 gives 30/45 ≈ 0.67 and energy 20 gives 20/40 = 0.5, so
            // "rest" is chosen.
            double ratio = value(raw) / (double) needs[index];
            if (ratio < lowRatio) { lowRatio = ratio; low = index; }
        }
        return low < 0 ? new Advice("pet", "Un buen momento para estar juntos", "Acariciar") : advice[low];
    }
}
