/*
 * Checks care notifications end to end: a signed-in account drains its companion's energy through
 * the life endpoint, a SceneActivity poll then posts a notice, and the notice's content intent
 * acts only for the account that owns it. The helpers life and act post requests through NoemonApi
 * and block until a reply arrives. toggle drives the settings switch the way a user would, and
 * find walks the view tree to reach that switch. The second test feeds CareNotifications.observed
 * fixed need snapshots instead of polling. Both tests read the one application NotificationManager
 * and look only at the first active notice.
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CareNoticeTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /**
   * Returns the first active notification, or null when none is posted. The assertions below
   * expect at most one notice, so index 0 is the only one looked at.
   */
  private Notification notice() {
    return manager.getActiveNotifications().length == 0 ? null : manager.getActiveNotifications()[0].getNotification();
  }

  /**
   * The callback stores data when present and the error message otherwise. The cast therefore
   * holds only when the request succeeded. A null body is sent as-is, which these tests use to
   * read the current life snapshot.
   */
  private static JSONObject life(JSONObject body) throws Exception {
    AtomicReference<Object> answer = new AtomicReference<>();
    new NoemonApi().request("/api/world/life", body, (data, error) -> answer.set(data != null ? data : error));
    StandIn.waitFor(() -> answer.get() != null);
    return (JSONObject) answer.get();
  }

  /**
   * Every action carries the snapshot's revision (optInt gives 0 when it is absent). The key/value
   * pair is added only for a non-null key, so "play" goes out with just action and revision.
   */
  private static JSONObject act(JSONObject snapshot, String action, String key, String value) throws Exception {
    JSONObject body = NoemonApi.body("action", action).put("revision", snapshot.optInt("revision"));
    return life(key == null ? body : body.put(key, value));
  }

  /** Turns the notices on or off the way a person does, on CareNotificationActivity's switch. */
  private static CareNotificationActivity toggle(boolean on) {
    CareNotificationActivity screen = Robolectric.buildActivity(CareNotificationActivity.class).setup().get();
    Switch button = find(screen.getWindow().getDecorView(), Switch.class);
    // The switch is clicked only when its state differs, so toggle(true) on an already enabled
    // screen leaves it on instead of flipping it off.
    if (button.isChecked() != on) button.performClick();
    return screen;
  }

  /**
   * Depth-first search in child order that returns the first view of the type, or null if no view
   * matches.
   */
  private static <T> T find(android.view.View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
      T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * The latest alert dialog must still be showing and carry exactly this title. String.valueOf
   * turns a null title into "null", which never matches.
   */
  private static boolean sheetShown(String title) {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
  }

  @Test public void noticeFromScenePollOpensTheCareMomentForItsOwnerOnly() throws Exception {
    // The nanoTime suffix makes a fresh account each run, so life state from earlier runs can't
    // carry over.
    StandIn.signIn("Cuidadora" + System.nanoTime());
    AtomicReference<Boolean> synced = new AtomicReference<>();
    // Waits until the first cloud fetch reports back, ok or not, before the permission is granted
    // and notices are switched on.
    new CloudStateStore(app).fetch(app, (ok, message) -> synced.set(ok));
    StandIn.waitFor(() -> synced.get() != null);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    toggle(true);
    // A scene to live in, then play until its energy runs low (each game costs energy).
    JSONObject snapshot = act(life(null), "scene", "sceneId", "plaza");
    while (snapshot.getJSONObject("life").getInt("energy") >= 40) snapshot = act(snapshot, "play", null, null);

    // The notice comes from this screen's own poll of the drained state, not from a direct
    // observed call, hence the wait that follows.
    SceneActivity polled = Robolectric.buildActivity(SceneActivity.class).setup().get();
    StandIn.waitFor(() -> notice() != null);
    assertEquals("Necesita recuperar energía", notice().extras.getString(Notification.EXTRA_TITLE));
    // getSavedIntent reads the Intent wrapped by the notice's PendingIntent, so its target and
    // extras can be checked directly.
    Intent open = shadowOf(notice().contentIntent).getSavedIntent();
    assertEquals(SceneActivity.class.getName(), open.getComponent().getClassName());
    assertEquals(CareNotifications.owner(app), open.getStringExtra("care_owner"));
    polled.finish();

    // Someone else's notice (the account changed since) is dropped without acting.
    SceneActivity other = Robolectric.buildActivity(SceneActivity.class, new Intent(open).putExtra("care_owner", "otra-cuenta")).setup().get();
    // The copied intent names a different care_owner. The care_notice extra disappearing shows the
    // screen consumed it, yet no care sheet opens and the notice stays posted.
    StandIn.waitFor(() -> !other.getIntent().hasExtra("care_notice"));
    assertFalse(sheetShown("Un rato con tu Noemon"));
    assertTrue(notice() != null);
    other.finish();

    // The owner's own intent opens the care sheet and clears the notice, leaving no active
    // notifications.
    Robolectric.buildActivity(SceneActivity.class, open).setup();
    StandIn.waitFor(() -> sheetShown("Un rato con tu Noemon"));
    assertEquals(0, manager.getActiveNotifications().length);
  }

  @Test public void noticeFollowsTheNeedsAndTheSetting() throws Exception {
    // Only satiety differs between the two snapshots (20 against 80), so any change in the notice
    // comes from hunger alone.
    JSONObject hungry = new JSONObject("{\"life\":{\"satiety\":20,\"energy\":90,\"joy\":90}}");
    JSONObject satisfied = new JSONObject("{\"life\":{\"satiety\":80,\"energy\":90,\"joy\":90}}");
    CareNotificationActivity screen = toggle(true);
    // Android 13 and later: turning them on asks for the permission.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    // With the switch on, a hungry snapshot posts a notice with the care icon on
    // CareNotifications.CHANNEL. The satisfied snapshot that follows removes it.
    CareNotifications.observed(app, hungry);
    assertEquals("Le vendría bien comer", notice().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(R.drawable.ic_care_notice, notice().getSmallIcon().getResId());
    assertEquals(CareNotifications.CHANNEL, notice().getChannelId());
    CareNotifications.observed(app, satisfied);
    assertEquals(0, manager.getActiveNotifications().length);

    CareNotifications.observed(app, hungry);
    // Switching off withdraws the posted notice, and later hungry snapshots post nothing while the
    // setting stays off.
    toggle(false);
    assertEquals(0, manager.getActiveNotifications().length);
    CareNotifications.observed(app, hungry);
    assertEquals(0, manager.getActiveNotifications().length);
  }
}
