package com.ralvonex.companero;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's state object, with the web's keys, and the signed-in account. Both are kept on the
 * device, so every new store sees the last ones; fetch and save talk to the cloud.
 */
final class CloudStateStore {
  interface Callback { void done(boolean ok, String message); }

  JSONObject state, account;

  CloudStateStore(Context context) {
    SharedPreferences kept = prefs(context);
    state = parse(kept.getString("state", null));
    account = parse(kept.getString("account", null));
  }

  /** Without any state, builds one from the local bond that showBonding or LegacyMigration wrote. */
  void useLocalFallback(Context context) {
    SharedPreferences local = context.getSharedPreferences("ralvonex_native", Context.MODE_PRIVATE);
    if (state != null || !local.getBoolean("bond_created", false)) return;
    try {
      state = new JSONObject().put("personName", local.getString("person_name", "Elegido"))
          .put("companionId", local.getString("companion_id", "bisel")).put("form", local.getString("form", "base"))
          .put("bond", local.getInt("bond", 1)).put("joy", local.getInt("mood", 75))
          .put("chat", new JSONArray()).put("daily", new JSONArray()).put("memories", new JSONArray())
          .put("evolutionHistory", new JSONArray());
      persist(context);
    } catch (Exception ignored) {}
  }

  boolean hasState() { return state != null; }
  boolean isConnected() { return account != null; }

  /**
   * Loads the account, then its cloud state; a cloud without state takes this phone's. Without an
   * answer from the account endpoint the store is in local mode until the next fetch.
   */
  void fetch(Context context, Callback callback) {
    Context app = context.getApplicationContext();
    NoemonApi api = new NoemonApi();
    api.request("/api/account", null, (who, error) -> {
      if (who == null) {
        account = null; persist(app);
        callback.done(false, error);
        return;
      }
      account = who;
      api.request("/api/state", null, (data, stateError) -> {
        JSONObject cloud = data == null ? null : data.optJSONObject("state");
        if (cloud != null) { state = cloud; persist(app); callback.done(true, "Vínculo sincronizado con la nube."); }
        else if (data != null && state != null) save(app, callback);
        else { persist(app); callback.done(false, data != null ? "Tu cuenta todavía no tiene un vínculo guardado." : stateError); }
      });
    });
  }

  /** Keeps the state on the device and, when connected, sends it; ok says the cloud took it. */
  void save(Context context, Callback callback) {
    persist(context);
    if (!isConnected() || state == null) { callback.done(false, "Guardado en este teléfono."); return; }
    new NoemonApi().request("/api/state", NoemonApi.body("state", state), (data, error) -> {
      if (data != null && error == null) callback.done(true, "Guardado en la nube.");
      else callback.done(false, "Guardado en este teléfono. " + error);
    });
  }

  void persist(Context context) {
    prefs(context).edit().putString("state", state == null ? null : state.toString())
        .putString("account", account == null ? null : account.toString()).apply();
  }

  String companionId() { return state == null ? "bisel" : state.optString("companionId", "bisel"); }
  String companionName() { return EvolutionArt.name(companionId(), form()); }
  String baseName() { return EvolutionArt.name(companionId(), "base"); }
  String form() { return state == null ? "base" : state.optString("form", "base"); }
  String nextForm() { return AdvancedForms.next(companionId(), form()); }
  String nextFormName() { return EvolutionArt.name(companionId(), nextForm()); }
  int bond() { return state == null ? 0 : state.optInt("bond", 1); }
  int joy() { return state == null ? 0 : state.optInt("joy", 75); }
  String personName() { return state == null ? "" : state.optString("personName", "Elegido"); }
  String accountName() { return account == null ? "" : account.optString("name"); }
  JSONArray array(String key) { return state == null ? null : state.optJSONArray(key); }
  JSONObject world() { return state == null ? null : state.optJSONObject("world"); }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("noemon_cloud", Context.MODE_PRIVATE);
  }

  private static JSONObject parse(String value) {
    try { return value == null ? null : new JSONObject(value); } catch (Exception e) { return null; }
  }
}
