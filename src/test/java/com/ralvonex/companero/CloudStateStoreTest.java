/*
 * Covers CloudStateStore in three settings: its local fallback read from the "ralvonex_native"
 * preferences, saving and fetching through the cloud after StandIn.signIn, and a signed-out fetch
 * that keeps the phone's state. It also checks how NoemonApi reports errors and that it stays
 * silent after close. The save and fetch helpers turn the callback's ok and message into a
 * two-string array and wait for it, so results are compared as "true" or "false".
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudStateStoreTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * apply writes to disk asynchronously, but SharedPreferences readers in the same process see the
   * values at once, which is what the stores created right after rely on.
   */
  private void localBond(String companion) {
    app.getSharedPreferences("ralvonex_native", Context.MODE_PRIVATE).edit().putBoolean("bond_created", true)
        .putString("person_name", "Ana").putString("companion_id", companion).putInt("bond", 3).putInt("mood", 60).apply();
  }

  private String[] save(CloudStateStore store) throws Exception {
    AtomicReference<String[]> result = new AtomicReference<>();
    store.save(app, (ok, message) -> result.set(new String[] {String.valueOf(ok), message}));
    StandIn.waitFor(() -> result.get() != null);
    return result.get();
  }

  private String[] fetch(CloudStateStore store) throws Exception {
    AtomicReference<String[]> result = new AtomicReference<>();
    store.fetch(app, (ok, message) -> result.set(new String[] {String.valueOf(ok), message}));
    StandIn.waitFor(() -> result.get() != null);
    return result.get();
  }

  @Test public void localBondSavedByOneStoreIsSeenByTheNext() throws Exception {
    CloudStateStore first = new CloudStateStore(app);
    first.useLocalFallback(app);
    // Nothing has been written to the preferences yet, so the fallback leaves the store without
    // state.
    assertFalse(first.hasState());
    localBond("nimbo");
    // A second fallback call after the preferences are written picks up the bond.
    first.useLocalFallback(app);
    assertEquals("Nimbomon", first.companionName());
    assertEquals("Caliginemon", first.nextFormName());
    first.state.put("bond", 9);
    // Unsigned, save answers false, yet a new store reads bond 9. The change therefore stays on
    // the phone even when the cloud save fails.
    assertEquals("false", save(first)[0]);
    CloudStateStore next = new CloudStateStore(app);
    assertEquals(9, next.bond());
    assertEquals("Ana", next.personName());
    assertFalse(next.isConnected());
  }

  @Test public void fetchAndSaveThroughTheCloud() throws Exception {
    StandIn.signIn("Bruno");
    localBond("muru");
    CloudStateStore store = new CloudStateStore(app);
    store.useLocalFallback(app);
    assertEquals("true", fetch(store)[0]);
    assertTrue(store.isConnected());
    assertEquals("Bruno", store.accountName());
    store.state.put("joy", 99);
    assertEquals("true", save(store)[0]);
    // commit clears the local cloud copy synchronously. The store built next starts empty, so joy
    // 99 and the companion can only come back from the server.
    app.getSharedPreferences("noemon_cloud", Context.MODE_PRIVATE).edit().clear().commit();
    CloudStateStore fresh = new CloudStateStore(app);
    assertFalse(fresh.hasState());
    assertEquals("true", fetch(fresh)[0]);
    assertEquals(99, fresh.joy());
    assertEquals("muru", fresh.companionId());
  }

  @Test public void signedOutFetchKeepsThePhoneState() throws Exception {
    StandIn.signIn("Carla");
    CloudStateStore store = new CloudStateStore(app);
    // A fresh account with no bond: fetch answers false but the store still counts as connected.
    assertEquals("false", fetch(store)[0]);
    assertTrue(store.isConnected());
    // Dropping all cookies signs the app out. The next fetch then gives the sign-in message and
    // disconnects, while a new store still reads the trasto bond from the phone.
    CookieManager.getInstance().removeAllCookies(null);
    localBond("trasto");
    store.useLocalFallback(app);
    String[] answer = fetch(store);
    assertEquals("false", answer[0]);
    assertEquals("Inicia sesión para continuar.", answer[1]);
    assertFalse(store.isConnected());
    assertEquals("trasto", new CloudStateStore(app).companionId());
  }

  @Test public void apiReportsTheServerErrorAndNothingAfterClose() throws Exception {
    NoemonApi api = new NoemonApi();
    AtomicReference<String> error = new AtomicReference<>();
    AtomicReference<JSONObject> data = new AtomicReference<>();
    // With no cookie the request fails: data stays null and the message asks the person to sign
    // in.
    api.request("/api/state", NoemonApi.body("state", "texto"), (value, message) -> { data.set(value); error.set(message); });
    StandIn.waitFor(() -> error.get() != null);
    assertNull(data.get());
    assertEquals("Inicia sesión para continuar.", error.get());
    StandIn.signIn("Dario");
    error.set(null);
    api.request("/api/state", NoemonApi.body("state", "texto"), (value, message) -> error.set(message));
    StandIn.waitFor(() -> error.get() != null);
    assertFalse(error.get().startsWith("El servidor"));
    error.set(null);
    // The request is issued and the API closed at once. After 1.5 s of real time and an idle main
    // looper, the callback has not run, so close suppresses replies still in flight.
    api.request("/api/account", null, (value, message) -> error.set("llamado"));
    api.close();
    Thread.sleep(1500);
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(error.get());
  }
}
