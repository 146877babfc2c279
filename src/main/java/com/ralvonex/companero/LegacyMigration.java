/*
 * Reads a saved companion record from the local storage of a hidden WebView and copies it into
 * SharedPreferences, then calls onDone. run attaches the WebView and loads the migration page, and
 * onPageFinished reads the key. The shared complete flag lets only the first of three paths tear
 * the view down: the script reply, the eight-second timeout or the returned canceller. onDone runs
 * only through finish, and only while the activity is alive; the canceller removes the WebView
 * without calling it.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies a companion stored under the localStorage key ralvonex-companion-v1 into the given
 * preferences, using a hidden WebView.
 */
final class LegacyMigration {
    private LegacyMigration() {}

    static Runnable run(Activity activity, SharedPreferences preferences, Runnable onDone) {
        final WebView bridge;
        try {
            // If building the WebView throws, onDone runs at once and the returned canceller does
            // nothing.
            bridge = new WebView(activity);
        } catch (RuntimeException unavailable) {
            Log.w("NoemonMigration", "WebView unavailable; keeping local data", unavailable);
            if (!activity.isFinishing() && !activity.isDestroyed()) onDone.run();
            return () -> {};
        }
        Handler handler = new Handler(Looper.getMainLooper());
        bridge.setAlpha(0f);
        // Alpha 0 and a 1×1 size keep the attached view out of sight.
        activity.addContentView(bridge, new ViewGroup.LayoutParams(1, 1));
        WebSettings settings = bridge.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        AtomicBoolean complete = new AtomicBoolean(false);
        Runnable finish = () -> {
            // compareAndSet makes teardown run once even when the timeout and the script reply
            // both arrive.
            if (!complete.compareAndSet(false, true)) return;
            handler.removeCallbacksAndMessages(null);
            bridge.stopLoading();
            if (bridge.getParent() instanceof ViewGroup) {
                ((ViewGroup) bridge.getParent()).removeView(bridge);
            }
            bridge.destroy();
            if (!activity.isFinishing() && !activity.isDestroyed()) onDone.run();
        };
        bridge.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Checked again inside the script callback, because the timeout or the canceller
                // may run between the two.
                if (complete.get() || activity.isFinishing() || activity.isDestroyed()) return;
                view.evaluateJavascript("localStorage.getItem('ralvonex-companion-v1')", value -> {
                    if (complete.get() || activity.isFinishing() || activity.isDestroyed()) return;
                    try {
                        // evaluateJavascript yields the text null for a missing key; then nothing
                        // is written and finish still runs.
                        if (value != null && !"null".equals(value)) {
                            // The result arrives as a JSON-encoded string; wrapping it in an array decodes it.
                            JSONArray decoded = new JSONArray("[" + value + "]");
                            JSONObject old = new JSONObject(decoded.getString(0));
                            String companion = old.optString("companionId", "bisel");
                            String form = old.optString("form", "base");
                            // Bond is clamped to 1–8 and joy, stored as mood, to 0–100, so a bond
                            // of 12 becomes 8. Energy is always set to 78, and missing fields take
                            // the defaults shown.
                            preferences.edit()
                                    .putBoolean("bond_created", true)
                                    .putString("person_name", old.optString("personName", "Elegido"))
                                    .putString("companion_id", companion)
                                    .putString("form", form)
                                    .putString("noemon_name", formName(companion, form))
                                    .putInt("bond", Math.max(1, Math.min(8, old.optInt("bond", 1))))
                                    .putInt("mood", Math.max(0, Math.min(100, old.optInt("joy", 75))))
                                    .putInt("energy", 78)
                                    .apply();
                        }
                    } catch (Exception ignored) {
                    }
                    // Malformed JSON is swallowed above and leaves the preferences untouched;
                    // teardown follows either way.
                    finish.run();
                });
            }
        });
        bridge.loadUrl(NoemonServer.url("https://migration.example/?native_migration=1"));
        // Give up after eight seconds if the page never reports back.
        handler.postDelayed(finish, 8000L);
        // Cancels without calling onDone; after finish has run it does nothing.
        return () -> {
            if (!complete.compareAndSet(false, true)) return;
            handler.removeCallbacksAndMessages(null);
            bridge.stopLoading();
            if (bridge.getParent() instanceof ViewGroup) {
                ((ViewGroup) bridge.getParent()).removeView(bridge);
            }
            bridge.destroy();
        };
    }

    /**
     * Prefers a name from AdvancedForms. Otherwise it picks from the table by companion row, with
     * any unknown companion using row 1, and by form column, with any unknown form using column 0.
     * So nimbo with fuga gives Panopticamon.
     */
    private static String formName(String companion, String form) {
        JSONObject advanced = AdvancedForms.record(companion, form);
        if (advanced != null) return advanced.optString("name");
        String[][] names = {
                {"Murumon", "Ascuamon", "Cerrojamon", "Solembamon"},
                {"Biselmon", "Centellamon", "Veletamon", "Prismahoramon"},
                {"Trastomon", "Ensambremon", "Remiendomon", "Forjamarmon"},
                {"Nimbomon", "Caliginemon", "Panopticamon", "Aurora Veladamon"}
        };
        int row = "muru".equals(companion) ? 0 : "trasto".equals(companion) ? 2 : "nimbo".equals(companion) ? 3 : 1;
        int column = "presence".equals(form) ? 1 : "fuga".equals(form) ? 2 : "legend".equals(form) ? 3 : 0;
        return names[row][column];
    }
}
