package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * While its screen is resumed and the account is connected, asks /api/battles/challenges every 8
 * seconds and offers each new received challenge once, in a dialog that leads to ElegidosActivity.
 * The offered ids are kept on the device, so the inbox of another screen does not offer them again.
 */
final class ChallengeInbox {
    private static final long EVERY = 8_000;
    private final Activity activity;
    private final NoemonApi api = new NoemonApi();
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable pulse = this::ask;
    private AlertDialog dialog;
    private boolean resumed, asking, closed;

    ChallengeInbox(Activity activity) { this.activity = activity; }

    void resume() { if (closed) return; resumed = true; ask(); }

    void pause() { resumed = false; timer.removeCallbacks(pulse); }

    void close() { closed = true; pause(); api.close(); if (dialog != null) dialog.dismiss(); }

    private void ask() {
        timer.removeCallbacks(pulse); if (!resumed) return; timer.postDelayed(pulse, EVERY);
        if (asking || !new CloudStateStore(activity).isConnected()) return; asking = true;
        api.request("/api/battles/challenges", null, (data, error) -> { asking = false; if (data != null && resumed) offer(data.optJSONArray("received")); });
    }

    /**
     * One dialog at a time: a pending challenge whose id was not offered yet is shown and
     * remembered. Ids no longer received are forgotten, so the kept set stays small.
     */
    private void offer(JSONArray received) {
        if (received == null || activity.isFinishing() || (dialog != null && dialog.isShowing())) return;
        SharedPreferences kept = activity.getSharedPreferences("noemon_challenges", Context.MODE_PRIVATE);
        Set<String> before = kept.getStringSet("offered", new HashSet<>()), offered = new HashSet<>();
        JSONObject fresh = null;
        for (int i = 0; i < received.length(); i++) {
            JSONObject challenge = received.optJSONObject(i); String id = challenge == null ? "" : challenge.optString("id");
            if (before.contains(id)) offered.add(id);
            else if (fresh == null && "pending".equals(challenge.optString("status"))) { fresh = challenge; offered.add(id); }
        }
        kept.edit().putStringSet("offered", offered).apply();
        if (fresh == null) return;
        JSONObject from = fresh.optJSONObject("from"); JSONObject companion = from == null ? null : from.optJSONObject("companion");
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Dialog_Alert)).setTitle("Nuevo desafío")
            .setMessage((from == null ? "Un Elegido" : from.optString("name", "Un Elegido")) + " te desafía a un duelo compartido" + (companion == null ? "." : " con " + companion.optString("name") + "."))
            .setPositiveButton("Ver desafíos", (d, w) -> activity.startActivity(new Intent(activity, ElegidosActivity.class)))
            .setNegativeButton("Más tarde", null).show();
    }
}
