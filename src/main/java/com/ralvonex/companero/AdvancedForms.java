/*
 * Loads lineage definitions once from a bundled JSON asset, then answers lookups by lineage id and
 * form name plus fixed progression rules giving each form's next form, goal and day count.
 */
package com.ralvonex.companero;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdvancedForms {
  private static JSONArray lineages = new JSONArray();
  private static boolean loaded;

  /**
   * Synchronized with the loaded flag so the asset is read once; on failure loaded stays false and
   * lineages stays empty, letting a later call retry.
   */
  static synchronized void init(Context ctx) {
    if (loaded) return;
    try (InputStream in = ctx.getAssets().open("advanced-forms.json")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
      lineages = new JSONObject(out.toString("UTF-8")).getJSONArray("lineages");
      loaded = true;
    } catch (Exception ignored) {}
  }

  /**
   * Linear scan; returns null for an unknown id or before a successful init.
   */
  static JSONObject lineage(String id) {
    for (int i = 0; i < lineages.length(); i++) {
      JSONObject l = lineages.optJSONObject(i);
      if (l != null && id.equals(l.optString("id"))) return l;
    }
    return null;
  }

  static JSONObject record(String id, String form) {
    JSONObject lineage = lineage(id);
    // A found lineage must contain a "forms" object.
    return lineage == null ? null : lineage.optJSONObject("forms").optJSONObject(form);
  }

  /**
   * base goes to presence, presence or fuga to legend; otherwise a captured id without a lineage
   * gets legend, else legend goes to mega and anything else, mega and ultra included, to ultra.
   */
  static String next(String captured, String current) {
    if ("base".equals(current)) return "presence";
    if ("presence".equals(current) || "fuga".equals(current)) return "legend";
    if (lineage(captured) == null) return "legend";
    return "legend".equals(current) ? "mega" : "ultra";
  }

  static int goal(String form) {
    // Any form not listed, base included, falls to the last value.
    return "ultra".equals(form) ? 80 : "mega".equals(form) ? 48 : "legend".equals(form) ? 24 : 8;
  }

  static int days(String form) {
    return "ultra".equals(form) ? 20 : "mega".equals(form) ? 10 : "legend".equals(form) ? 5 : 2;
  }
}
