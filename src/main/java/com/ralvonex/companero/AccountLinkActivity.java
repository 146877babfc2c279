/*
 * Shows a sign-in page in a WebView under a small header with a close button, and after every
 * finished page load checks on a background thread whether the WebView's cookies already grant
 * access to the account endpoint. When that check answers HTTP 200 the cookies are flushed and the
 * activity finishes with RESULT_OK; closing it any other way finishes it without setting a result.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

public class AccountLinkActivity extends Activity {
  private WebView web;
  /**
   * True while a verification thread runs, so pages that finish meanwhile do not start a second
   * request.
   */
  private boolean checking;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(Color.rgb(3, 15, 29));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(3, 15, 29));

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(14), dp(7), dp(12), dp(7));
    Button close = new Button(this);
    close.setText("Cerrar");
    close.setAllCaps(false);
    close.setTextColor(Color.rgb(92, 235, 213));
    close.setBackgroundColor(Color.TRANSPARENT);
    close.setOnClickListener(v -> finish());
    top.addView(close, new LinearLayout.LayoutParams(dp(88), dp(48)));
    TextView title = new TextView(this);
    title.setText("Conectar cuenta");
    title.setTextSize(19);
    title.setTextColor(Color.WHITE);
    title.setGravity(Gravity.CENTER);
    top.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
    TextView secure = new TextView(this);
    secure.setText("SEGURO");
    secure.setTextSize(10);
    secure.setTextColor(Color.rgb(92, 235, 213));
    secure.setGravity(Gravity.CENTER);
    top.addView(secure, new LinearLayout.LayoutParams(dp(70), dp(48)));
    root.addView(top, new LinearLayout.LayoutParams(-1, dp(62)));

    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        // Returning false keeps every navigation, redirects included, inside this WebView.
        return false;
      }

      @Override
      public void onPageFinished(WebView v, String url) {
        // Fires for each finished page, intermediate redirects too; verifyAccount drops the call
        // while an earlier check is pending.
        verifyAccount();
      }
    });
    root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
    ImmersiveMode.apply(this);
    web.loadUrl(NoemonServer.url("https://app.example/signin-with-chatgpt?return_to=/?app=native"));
  }

  @Override
  protected void onResume() {
    super.onResume();
    ImmersiveMode.apply(this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) ImmersiveMode.apply(this);
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView history first and leaves the activity only from its first
    // page.
    if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    web.destroy();
    super.onDestroy();
  }

  /**
   * Calls the account endpoint off the UI thread with 6 s connect and read timeouts, sending the
   * WebView's cookie for the server origin.
   */
  private void verifyAccount() {
    if (checking) return;
    checking = true;
    new Thread(() -> {
      try {
        URL url = new URL(NoemonServer.url("https://app.example/api/account"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(6000);
        c.setReadTimeout(6000);
        // The Cookie header is copied by hand because HttpURLConnection does not read the WebView
        // cookie store.
        String cookie = CookieManager.getInstance().getCookie(NoemonServer.url("https://app.example"));
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (c.getResponseCode() == 200) {
          // Flushing writes the session cookies to storage before the activity closes.
          CookieManager.getInstance().flush();
          runOnUiThread(() -> {
            setResult(RESULT_OK);
            finish();
          });
          return;
        }
      } catch (Exception ignored) {}
      // Any other status or an exception clears the flag, so the next finished page retries.
      checking = false;
    }).start();
  }

  private int dp(int value) {
    // For example 48 dp at density 2.625 gives round(126.0) = 126 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
