/*
 * Shows the installed version and checks a JSON manifest for a newer one. check reads the manifest
 * on a single background worker, then compares versions and filters the APK address on the UI
 * thread before offering an install dialog. install either saves the request in preferences and
 * opens the permission screen, for resumePending to pick up later, or downloads to app storage on
 * the same worker and streams the file into a PackageInstaller session. The installer's result
 * comes back as a broadcast to one receiver registered per application context.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Installed version and updates. The manifest at BuildConfig.UPDATE_MANIFEST_URL names the newest
 * "version" and its "apk" (absolute, or relative to the manifest); only an APK UpdateSource accepts
 * is offered and downloaded. Installing goes through PackageInstaller; when the app may not install
 * packages yet, the system screen that allows it opens and resumePending carries on afterwards.
 */
final class AppUpdates {
  /**
   * One thread runs manifest reads and downloads in the order they were queued, so two downloads
   * never write the update file at the same time.
   */
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
  /**
   * Action of the status broadcast, prefixed by the application id so it belongs to this app
   * alone.
   */
  private static final String STATUS = BuildConfig.APPLICATION_ID + ".UPDATE_STATUS";
  /** The application context the status receiver is registered on. */
  private static Context listening;

  private AppUpdates() {}

  static String version(Activity activity) { return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"; }

  /**
   * The positive button checks with announce set, so the user hears back even when there is
   * nothing new.
   */
  static void show(Activity activity) {
    LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
    int pad = NoemonUi.dp(activity, 20); layout.setPadding(pad, pad, pad, pad);
    TextView installed = new TextView(activity); installed.setTextColor(0xFFEFF7FF); installed.setTextSize(16);
    installed.setText("Versión instalada · " + version(activity)); layout.addView(installed);
    TextView note = new TextView(activity); note.setTextColor(0xFFA4BCCB);
    note.setText("Las actualizaciones se descargan solo desde el servidor de Noemon y Android te pedirá confirmar la instalación.");
    layout.addView(note);
    new AlertDialog.Builder(theme(activity)).setTitle("Versión y actualizaciones").setView(layout)
        .setPositiveButton("Buscar actualizaciones", (d, w) -> check(activity, true)).setNegativeButton("Cerrar", null).show();
  }

  /** Reads the manifest off the main thread; announce also reports "up to date" and failures. */
  static void check(Activity activity, boolean announce) {
    String manifestUrl = BuildConfig.UPDATE_MANIFEST_URL;
    WORKER.execute(() -> {
      JSONObject manifest = null;
      // Any failure here, such as a timeout, a non-200 answer or malformed JSON, leaves manifest
      // null; it is reported below only when announce is set.
      try { ByteArrayOutputStream text = new ByteArrayOutputStream(); fetch(manifestUrl, text); manifest = new JSONObject(text.toString("UTF-8")); } catch (Exception ignored) {}
      JSONObject answer = manifest;
      activity.runOnUiThread(() -> {
        // The activity may have closed while the manifest was loading; then nothing is shown.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (answer == null) { if (announce) say(activity, "No se pudo comprobar si hay actualizaciones. Revisa tu conexión."); return; }
        String latest = answer.optString("version");
        // A relative apk value is resolved against the manifest URL, so a bare file name points
        // next to the manifest.
        String apk = resolve(manifestUrl, answer.optString("apk"));
        // A manifest without version gives an empty string, which newer cannot parse, so it counts
        // as not newer.
        if (!newer(latest, BuildConfig.VERSION_NAME)) { if (announce) say(activity, "Tienes la versión más reciente · " + version(activity)); }
        else if (!UpdateSource.accepts(manifestUrl, apk)) { if (announce) say(activity, "La versión " + latest + " no viene del servidor de Noemon, así que no se descarga."); }
        else new AlertDialog.Builder(theme(activity)).setTitle("Nueva versión " + latest)
            .setMessage("Tienes la versión " + version(activity) + ". ¿Descargar e instalar la versión " + latest + "?")
            .setPositiveButton("Instalar", (d, w) -> install(activity, latest, apk)).setNegativeButton("Más tarde", null).show();
      });
    });
  }

  /** Carries on an install that waited for the permission to install packages. */
  static void resumePending(Activity activity) {
    SharedPreferences kept = prefs(activity);
    String apk = kept.getString("pending_apk", null), latest = kept.getString("pending_version", "");
    if (apk == null) return;
    // The pending keys are removed before installing, so a second resume does nothing, and a
    // still-missing permission ends with a notice instead of reopening the settings screen.
    kept.edit().remove("pending_apk").remove("pending_version").apply();
    if (activity.getPackageManager().canRequestPackageInstalls()) install(activity, latest, apk);
    else say(activity, "Sin permiso para instalar aplicaciones, la actualización queda para más tarde.");
  }

  private static void install(Activity activity, String latest, String apk) {
    // Without the permission, the request is saved and the system settings page for this package
    // opens; resumePending finishes it when the user comes back.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      prefs(activity).edit().putString("pending_apk", apk).putString("pending_version", latest).apply();
      say(activity, "Permite instalar aplicaciones desde Noemon y vuelve para continuar.");
      activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
      return;
    }
    Context app = activity.getApplicationContext();
    say(activity, "Descargando la versión " + latest + "…");
    WORKER.execute(() -> {
      String message;
      try {
        // Fixed path in private storage: each download replaces the previous file.
        File file = new File(new File(app.getFilesDir(), "updates"), "noemon-update.apk");
        file.getParentFile().mkdirs();
        // The file stream is closed before the file is read back into the session.
        try (OutputStream out = new FileOutputStream(file)) { fetch(apk, out); }
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
          // The session stream is declared with the file's exact length, filled in 64 KiB chunks
          // and synced before commit.
          try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("noemon.apk", 0, file.length())) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
            session.fsync(out);
          }
          // Commit returns at once; the installer's outcome arrives later as the broadcast set up
          // in statusReceiver.
          session.commit(statusReceiver(app, id).getIntentSender());
        }
        // This message only means the session was committed, not that the installation succeeded.
        message = "Instalando la versión " + latest + "…";
      } catch (Exception failure) {
        message = "No se pudo descargar la actualización. Inténtalo más tarde.";
      }
      String shown = message;
      activity.runOnUiThread(() -> Toast.makeText(app, shown, Toast.LENGTH_LONG).show());
    });
  }

  /** The installer reports here; when it needs the user's confirmation, its screen is opened. */
  private static synchronized PendingIntent statusReceiver(Context app, int session) {
    // Compared by identity: the receiver is registered once for an application context and then
    // serves every later session.
    if (listening != app) {
      listening = app;
      app.registerReceiver(new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
          // A broadcast without a status counts as success and shows nothing.
          int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
          Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
          // The receiver's context is not an activity, so the confirmation screen needs a new
          // task.
          if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          else if (status != PackageInstaller.STATUS_SUCCESS) Toast.makeText(context, "No se instaló la actualización: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), Toast.LENGTH_LONG).show();
        }
      }, new IntentFilter(STATUS), Context.RECEIVER_NOT_EXPORTED);
    }
    Intent status = new Intent(STATUS).setPackage(app.getPackageName());
    // The session id is the request code, so each session has its own PendingIntent; it stays
    // mutable so the installer can add its status extras.
    return PendingIntent.getBroadcast(app, session, status, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
  }

  /** Compares dotted versions number by number, so 1.41.0 is newer than 1.9.0. */
  private static boolean newer(String candidate, String installed) {
    String[] a = candidate.split("\\."), b = installed.split("\\.");
    try {
      for (int i = 0; i < Math.max(a.length, b.length); i++) {
        // The shorter version is padded with zeros, and parts may carry spaces: 1.10 against 1.9.3
        // compares 1 with 1, then 10 with 9, and is newer, while 2.0 against 2.0.0 ends equal.
        int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0, y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
        if (x != y) return x > y;
      }
    } catch (NumberFormatException notNumbers) { return false; }
    return false;
  }

  private static String resolve(String manifest, String apk) {
    // A malformed manifest or apk address gives an empty string.
    try { return URI.create(manifest).resolve(apk).toString(); } catch (Exception e) { return ""; }
  }

  private static void fetch(String address, OutputStream out) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
    // Waits at most 8 s to connect and 30 s between reads.
    c.setConnectTimeout(8000); c.setReadTimeout(30000);
    try {
      // Only 200 is accepted; any other code, such as 404, becomes an IOException for the caller.
      if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
      try (InputStream in = c.getInputStream()) {
        byte[] buffer = new byte[65536];
        // The caller owns out and closes it; the connection itself is disconnected on every path.
        for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
      }
    } finally { c.disconnect(); }
  }

  private static void say(Activity activity, String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
  private static ContextThemeWrapper theme(Activity activity) { return new ContextThemeWrapper(activity, android.R.style.Theme_Material_Dialog_Alert); }
  /**
   * Holds pending_apk and pending_version between install and resumePending.
   */
  private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("noemon_updates", Context.MODE_PRIVATE); }
}
