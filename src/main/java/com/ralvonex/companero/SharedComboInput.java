/*
 * Buffers the player's recent input tokens and recognises combos. token keeps at most the last
 * four entries, drops a repeat of the same token within 260 ms, and forgets the whole buffer after
 * 3 s without input. It returns the index of the first combo whose sequence ends the buffer and
 * then clears the buffer; display joins the labels of what is buffered.
 */
package com.ralvonex.companero;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedComboInput {
  private final ArrayList<String> q = new ArrayList<>();
  private long last;

  String display(long now) {
    if (now - last > 3000) clear();
    StringBuilder b = new StringBuilder();
    for (String s : q) {
      if (b.length() > 0) b.append(" · ");
      b.append(ComboGuideView.label(s));
    }
    return b.toString();
  }

  void clear() {
    q.clear();
    last = 0;
  }

  int token(String t, long now, JSONArray combos) {
    if (now - last > 3000) q.clear();
    // The debounce returns before last is updated, so repeated presses keep measuring from the
    // first press.
    if (!q.isEmpty() && q.get(q.size() - 1).equals(t) && now - last < 260) return -1;
    last = now;
    q.add(t);
    while (q.size() > 4) q.remove(0);
    for (int i = 0; combos != null && i < combos.length(); i++) {
      JSONObject combo = combos.optJSONObject(i);
      JSONArray s = combo == null ? null : combo.optJSONArray("sequence");
      // With the buffer capped at four, any sequence longer than four never matches. Among
      // matches, the lowest index wins, e.g. buffer [a,b,c] matches a sequence [b,c] against the
      // buffer's tail.
      if (s == null || s.length() == 0 || s.length() > q.size()) continue;
      boolean hit = true;
      for (int j = 0; j < s.length(); j++)
        if (!s.optString(j).equals(q.get(q.size() - s.length() + j))) hit = false;
      if (hit) {
        clear();
        return i;
      }
    }
    return -1;
  }
}
