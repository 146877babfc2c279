/*
 * Tests the update flow of AppUpdates and UpdateSource under Robolectric, using the manifest
 * address from BuildConfig. Each test first sets the offered version and apk through offer, and
 * restore resets them after every test so one test's offer does not carry into the next. The
 * screen tests find dialogs by title and views by content description. They wait with
 * StandIn.waitFor for background work, then check the downloaded file and the installer sessions.
 * The last test calls UpdateSource.accepts directly.
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
  /** Sets what the stand-in's manifest names (its test hook); empty values return to its start values. */
  private static void offer(String version, String apk) throws Exception {
    // Posts a JSON body with the two fields to the manifest address itself; any answer other than
    // 200 fails the test at once.
    HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.UPDATE_MANIFEST_URL).openConnection();
    c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
    try (OutputStream out = c.getOutputStream()) { out.write(new JSONObject().put("version", version).put("apk", apk).toString().getBytes(StandardCharsets.UTF_8)); }
    assertEquals(200, c.getResponseCode()); c.disconnect();
  }

  /**
   * Runs after each test, including a failed one, with empty values for both fields.
   */
  @After public void restore() throws Exception { offer("", ""); }

  private static AlertDialog dialogTitled(String title) {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // Only the latest dialog is considered, and the result is null if it is hidden or has another
    // title, so the call works as a waitFor condition.
    return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
  }

  private static View described(View view, String description) {
    // A missing description becomes the text "null", so it never matches a real label.
    if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
    // Depth-first search in child order; the first match wins.
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = described(((ViewGroup) view).getChildAt(i), description);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * The location where the tests expect the downloaded package, inside the app's files directory.
   */
  private static File download(Activity activity) { return new File(activity.getFilesDir(), "updates/noemon-update.apk"); }

  @Test public void menuFindsNewerVersionAndInstallsItThroughTheInstallerSession() throws Exception {
    offer("9.0.0", "");
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = controller.get();
    // Install permission starts off, so the flow has to pass through the system settings screen
    // first.
    shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
    boolean[] installed = {false};
    PackageInstaller installer = main.getPackageManager().getPackageInstaller();
    installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
      @Override public void onCreated(int id) {}
      @Override public void onBadgingChanged(int id) {}
      @Override public void onActiveChanged(int id, boolean active) {}
      @Override public void onProgressChanged(int id, float progress) {}
      // Only the finished callback matters; a successful session sets the flag that the final wait
      // polls.
      @Override public void onFinished(int id, boolean success) { installed[0] = success; }
    });
    // The check at start offers it already; later is chosen, then the ⚙ menu checks again.
    StandIn.waitFor(() -> dialogTitled("Nueva versión 9.0.0") != null);
    dialogTitled("Nueva versión 9.0.0").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    described(main.getWindow().getDecorView(), "Aplicación y actualizaciones").performClick();
    // Clicks the third entry of the menu list; the title check on the next line confirms it opened
    // the version and updates dialog.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    dialogTitled("Versión y actualizaciones").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    StandIn.waitFor(() -> dialogTitled("Nueva versión 9.0.0") != null);
    dialogTitled("Nueva versión 9.0.0").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Drains the main looper so work posted by the install tap has run before the started activity
    // is read.
    shadowOf(Looper.getMainLooper()).idle();

    // Not yet allowed to install: the system screen opens, and the install carries on on return.
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + main.getPackageName(), settings.getDataString());
    // No file may exist yet while install permission is missing.
    assertFalse(download(main).exists());
    shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
    // Pausing and resuming simulates the return from the settings screen, which is when the
    // install is expected to continue.
    controller.pause().resume();
    StandIn.waitFor(() -> installed[0]);
    // The downloaded file must contain the text 9.0.0, and exactly one installer session must
    // exist.
    assertTrue(new String(Files.readAllBytes(download(main).toPath()), StandardCharsets.UTF_8).contains("9.0.0"));
    assertEquals(1, installer.getMySessions().size());
  }

  @Test public void apkOnAnotherHostIsRefusedWithoutDownload() throws Exception {
    // 127.0.0.1 is the stand-in too, so a download would succeed if it were attempted.
    offer("9.0.0", "https://127.0.0.1/downloads/noemon-9.0.0.apk");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    AppUpdates.check(activity, true);
    StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("La versión 9.0.0 no viene del servidor de Noemon, así que no se descarga.", ShadowToast.getTextOfLatestToast());
    // A refusal shows only the toast, never a dialog offering the version.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(download(activity).exists());
    assertTrue(activity.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
  }

  @Test public void upToDateIsAnnounced() throws Exception {
    // 1.9.0 sorts after 1.41.0 as text, but is older by number.
    offer("1.9.0", "");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AppUpdates.check(activity, true);
    StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    // The toast names the installed version name and code, which shows that 1.9.0 was judged not
    // newer.
    assertEquals("Tienes la versión más reciente · " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")", ShadowToast.getTextOfLatestToast());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void updateSourceAcceptsOnlyAnApkBesideTheManifest() {
    String manifest = "https://host.example/app/downloads/noemon-version.json";
    // Host comparison ignores case, and an explicit port 443 counts the same as no port.
    assertTrue(UpdateSource.accepts(manifest, "https://HOST.example/app/downloads/noemon-2.0.apk"));
    assertTrue(UpdateSource.accepts("https://host.example:443/downloads/noemon-version.json", "https://host.example/downloads/x.apk"));
    // Each refused address breaks one rule: another host, plain http, a subfolder, dot segments,
    // an encoded dot, a query, user info, another port, a non-apk extension, a hidden name, or a
    // relative path.
    String[] refused = {"https://other.example/app/downloads/noemon-2.0.apk", "http://host.example/app/downloads/noemon-2.0.apk",
        "https://host.example/app/downloads/sub/noemon.apk", "https://host.example/app/downloads/../downloads/noemon.apk",
        "https://host.example/app/downloads/noemon%2e.apk", "https://host.example/app/downloads/noemon.apk?x=1",
        "https://user@host.example/app/downloads/noemon.apk", "https://host.example:8443/app/downloads/noemon.apk",
        "https://host.example/app/downloads/noemon.zip", "https://host.example/app/downloads/.hidden.apk", "noemon.apk"};
    // The apk address is passed as the assertion message, so a failure names the case that was
    // wrongly accepted.
    for (String apk : refused) assertFalse(apk, UpdateSource.accepts(manifest, apk));
    // A manifest with another file name and outside a downloads folder is refused even for an apk
    // in the same folder.
    assertFalse(UpdateSource.accepts("https://host.example/app/other.json", "https://host.example/app/noemon.apk"));
  }
}
