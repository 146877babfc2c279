/*
 * Reads shared battle room JSON: timestamps, each side's companion and display name, a history
 * entry from one viewer's point of view, and Frame, which replays the attack list on a clock with
 * one 1050 ms slot per attack from startedAt. Life values come from the damage landed so far.
 */
package com.ralvonex.companero;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SharedMatch {
  /**
   * Any unparsable value gives 0, which makes the elapsed time in Frame very large.
   */
  static long date(String v) {
    try {
      return Instant.parse(v).toEpochMilli();
    } catch (Exception e) {
      return 0;
    }
  }

  static JSONObject companion(JSONObject side) {
    return side == null || side.optJSONObject("companion") == null ? new JSONObject() : side.optJSONObject("companion");
  }

  /**
   * Lookup order is advanced forms, then the expansion catalog, then the fixed table by companion
   * row and form column. Unknown ids use the bisel row and unknown forms column 0, so "trasto"
   * with "fuga" gives "Remiendomon".
   */
  static String name(JSONObject side) {
    JSONObject c = companion(side);
    String id = c.optString("companionId"), form = c.optString("form");
    JSONObject advanced = AdvancedForms.record(id, form);
    if (advanced != null) return advanced.optString("name");
    if (ExpansionCatalog.find(id) != null) return ExpansionCatalog.name(id, form);
    String[][]n = {{"Murumon", "Ascuamon", "Cerrojamon", "Solembamon"}, {"Biselmon", "Centellamon", "Veletamon", "Prismahoramon"}, {"Trastomon", "Ensambremon", "Remiendomon", "Forjamarmon"}, {"Nimbomon", "Caliginemon", "Panopticamon", "Aurora Veladamon"}};
    int r = "muru".equals(id) ? 0 : "trasto".equals(id) ? 2 : "nimbo".equals(id) ? 3 : 1;
    int f = "presence".equals(form) ? 1 : "fuga".equals(form) ? 2 : "legend".equals(form) ? 3 : 0;
    return n[r][f];
  }

  /**
   * Only the viewer's own attacks are kept, copied through toString so the room stays unchanged,
   * and relabelled "companion". Score reads viewer–opponent.
   */
  static JSONObject history(JSONObject room, String viewer) throws JSONException {
    JSONObject b = room.getJSONObject("battle");
    boolean host = viewer.equals(room.optString("hostId"));
    String actor = host ? "host" : "guest";
    JSONArray attacks = new JSONArray();
    JSONArray all = b.getJSONArray("attacks");
    for (int i = 0; i < all.length(); i++) {
      JSONObject attack = all.getJSONObject(i);
      if (actor.equals(attack.optString("actor")))
        attacks.put(new JSONObject(attack.toString()).put("actor", "companion"));
    }
    return new JSONObject()
        .put("id", b.getString("id"))
        .put("at", b.getString("startedAt"))
        .put("companionName", name(room.optJSONObject(host ? "host" : "guest")))
        .put("opponentName", name(room.optJSONObject(host ? "guest" : "host")))
        .put("draw", b.optBoolean("draw"))
        .put("won", viewer.equals(b.optString("winnerId")))
        .put("score", b.optInt(host ? "hostScore" : "guestScore") + "–" + b.optInt(host ? "guestScore" : "hostScore"))
        .put("attacks", attacks);
  }

  static final class Frame {
    final int index, hostLife, guestLife;
    final float progress;
    final JSONObject attack;
    final boolean done;

    Frame(JSONObject b, long now) {
      JSONArray attacks = b.optJSONArray("attacks");
      int count = attacks == null ? 0 : attacks.length();
      long elapsed = now - date(b.optString("startedAt"));
      // Done comes 500 ms after the last slot ends, e.g. at 3650 ms for three attacks. An empty
      // list is never done.
      done = count > 0 && elapsed >= 500 + count * 1050L;
      // elapsed 2200 gives slot 2. Past the end the index stays on the last attack, and progress
      // below clamps to 1.
      index = elapsed < 0 ? -1 : Math.min(count - 1, (int) (elapsed / 1050));
      progress = elapsed < 0 ? 0 : Math.min(1, (elapsed - index * 1050) / 1050f);
      int host = 0, guest = 0;
      // An attack's damage counts from progress .55, the same point where the view starts the
      // impact. Host attacks reduce guest life and other attacks reduce host life.
      int applied = index + (progress >= .55f ? 1 : 0);
      for (int i = 0; i < applied; i++) {
        JSONObject a = attacks.optJSONObject(i);
        if (a == null) continue;
        if ("host".equals(a.optString("actor"))) guest += a.optInt("damage");
        else host += a.optInt("damage");
      }
      // Life never drops below 6, however much damage lands.
      hostLife = Math.max(6, 100 - host);
      guestLife = Math.max(6, 100 - guest);
      attack = done || index < 0 ? null : attacks.optJSONObject(index);
    }
  }
}
