/*
 * Runs each request on a shared thread pool with one HttpURLConnection and turns the reply into
 * either a JSON object or a Spanish error message, never both. The outcome is posted to this
 * instance's main-thread Handler; close sets a flag and clears that handler, so answers already
 * posted or still being fetched are dropped.
 */
package com.ralvonex.companero;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * JSON over HTTPS to the game's server. A null body is a GET, any other body is POSTed. The
 * session cookie comes from the WebView's CookieManager, as MainActivity.loadTrainers sends it.
 * Answers arrive on the main thread, and none after close().
 */
final class NoemonApi {
  /**
   * Exactly one argument is non-null: data for a 2xx answer that is a JSON object, error
   * otherwise.
   */
  interface Callback { void done(JSONObject data, String error); }

  /**
   * Static, so every instance shares the threads; close does not stop a request already running.
   */
  private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile boolean closed;

  /**
   * Builds a one-key JSON body; if the put fails the object comes back empty.
   */
  static JSONObject body(String key, Object value) {
    JSONObject body = new JSONObject();
    try { body.put(key, value); } catch (Exception ignored) {}
    return body;
  }

  void request(String path, JSONObject body, Callback callback) {
    WORKERS.execute(() -> {
      JSONObject data = null; String error = null;
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.BASE_URL + path).openConnection();
        // 8 seconds to connect and 8 per read; a timeout lands in the catch as the connection
        // message.
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("Accept", "application/json");
        String cookie = CookieManager.getInstance().getCookie(MainActivity.BASE_URL);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
          c.setRequestMethod("POST"); c.setDoOutput(true);
          c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // Codes below 400 read the normal stream, others the error stream, which can be null and
        // then reads as empty text.
        String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
        c.disconnect();
        // Only text starting with a brace is parsed; anything else, such as an HTML page, counts
        // as no answer.
        JSONObject answer = text.trim().startsWith("{") ? new JSONObject(text) : null;
        // Error order: the server's own error field, then a sign-in prompt on 401, then the bare
        // code, so a 500 without JSON shows "El servidor respondió 500."
        if (code >= 200 && code < 300 && answer != null) data = answer;
        else error = answer != null && !answer.optString("error").isEmpty() ? answer.optString("error")
            : code == 401 ? "Conecta tu cuenta para continuar." : "El servidor respondió " + code + ".";
      } catch (Exception failure) {
        error = "No se pudo conectar con el servidor.";
      }
      // Copied into effectively final locals so the posted lambda can capture them.
      JSONObject result = data; String message = error;
      // The flag is checked on the main thread, so a close after posting still drops the answer.
      main.post(() -> { if (!closed) callback.done(result, message); });
    });
  }

  /**
   * Removes every answer already posted to this handler and not yet run.
   */
  void close() { closed = true; main.removeCallbacksAndMessages(null); }

  private static String read(InputStream in) throws Exception {
    if (in == null) return "";
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
      // Reads in 8 KB chunks until the end and decodes the whole body as UTF-8.
      for (int n; (n = stream.read(buffer)) != -1;) out.write(buffer, 0, n);
      return out.toString("UTF-8");
    }
  }
}
