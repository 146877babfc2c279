package com.ralvonex.companero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: signs in at the stand-in server (stubs/) and waits for answers on the main thread. */
final class StandIn {
  private StandIn() {}

  /** A new account each call; its session cookie goes where the app reads it. */
  static String signIn(String name) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.BASE_URL + "/signin").openConnection();
    c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    try (OutputStream out = c.getOutputStream()) { out.write(new JSONObject().put("name", name).toString().getBytes(StandardCharsets.UTF_8)); }
    String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
    c.disconnect();
    use(cookie);
    return cookie;
  }

  /** The app's requests go out with this session cookie, and no other. */
  static void use(String cookie) {
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().setCookie(MainActivity.BASE_URL, cookie);
  }

  /**
   * Reports the window of this decor view visible, which Robolectric never does by itself. Scroll
   * bars stop fading first: a visible window wakes them at each traversal, and while idle() holds
   * Robolectric's clock still, their fade would redraw forever.
   */
  static void showWindow(View decor) {
    stopFading(decor);
    ReflectionHelpers.callInstanceMethod(decor.getParent(), "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
  }

  private static void stopFading(View view) {
    if (view.isVerticalScrollBarEnabled() || view.isHorizontalScrollBarEnabled()) view.setScrollbarFadingEnabled(false);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) stopFading(((ViewGroup) view).getChildAt(i));
  }

  /** Runs the main looper until the condition holds, up to 15 seconds. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    org.junit.Assert.assertTrue("timed out waiting", done.getAsBoolean());
  }
}
