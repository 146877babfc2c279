/*
 * Tests the battle and missions screens end to end under Robolectric, with native graphics and a
 * fixed screen size. The helpers walk the view tree from a window's decor view to find views by
 * class or text, then click them and drain the main looper so posted work runs; snapshot renders a
 * window to a PNG. The first test signs in, writes a bond into preferences and fights from
 * MainActivity until the engine finishes. It then checks the saved record, the history, the replay
 * and the link to missions. The other tests check mission progress, claiming an aura, and the
 * cached aura when no answer arrives.
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Arena battles from the lobby: the fight, its record, history and replay, and the missions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-mdpi")
public class BattleTest {
  /**
   * The aura expected when nothing has been claimed or cached.
   */
  private static final int FIXED_AURA = 0xFF78F3D1;
  private final Context app = RuntimeEnvironment.getApplication();

  @SuppressWarnings("unchecked")
  private static <T extends View> T find(View root, Class<T> type, String text) {
    // With text null, any view of the type matches; with text given, the cast assumes the type is
    // a TextView and the text must match exactly.
    if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return (T) root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      T found = find(((ViewGroup) root).getChildAt(i), type, text);
      if (found != null) return found;
    }
    return null;
  }

  private static TextView text(View root, String part) {
    // Matches by substring, unlike find, so a longer label still matches the part given.
    if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      TextView found = text(((ViewGroup) root).getChildAt(i), part);
      if (found != null) return found;
    }
    return null;
  }

  private static void click(View root, String part) { press(text(root, part), part); }

  private static void press(TextView view, String part) {
    assertNotNull("no view with " + part, view);
    // A disabled view fails the test here rather than receiving a click that does nothing.
    assertTrue(part + " is disabled", view.isEnabled());
    view.performClick();
    // Idling runs the handlers the click posted, so the next lookup sees the updated screen.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static View root(Activity activity) { return activity.getWindow().getDecorView(); }

  private static void snapshot(Activity activity, String file) throws Exception {
    View view = root(activity);
    // The decor view must already be laid out, because a zero width or height makes createBitmap
    // throw.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
  }

  /** A bond as MainActivity.showBonding writes it. */
  private void bond(String name, String companion) {
    // Written before MainActivity is built, so the lobby finds a bonded companion.
    app.getSharedPreferences("ralvonex_native", Context.MODE_PRIVATE).edit().putBoolean("bond_created", true)
        .putString("person_name", name).putString("companion_id", companion).putString("noemon_name", "Murumon").putInt("bond", 1).apply();
  }

  @Test public void aFightFromTheLobbyIsRecordedAndReplayedFromTheHistory() throws Exception {
    StandIn.signIn("arena");
    bond("Ana", "muru");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    StandIn.waitFor(() -> text(root(main), "NUBE ACTIVA") != null);
    click(root(main), "⚔\nBatallas");
    click(root(main), "Entrar a combatir");
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(BattleActivity.class.getName(), started.getComponent().getClassName());

    // The intent that MainActivity started is passed on, so the battle receives the same extras.
    BattleActivity battle = Robolectric.buildActivity(BattleActivity.class, started).setup().get();
    BattleArena arena = find(root(battle), BattleArena.class, null);
    BattleEngine engine = arena.engine;
    StandIn.waitFor(() -> MainActivityTest.musicPlays(1));
    // The pad keys A › B › X over and over, each as soon as the last attack is done; the arena's
    // clock is driven in 50 ms frames.
    String[] keys = {"A", "B", "X"};
    // Runs at most 1200 frames of 50 ms, which is 60 seconds of arena time; the assertion below
    // fails if the fight is still going by then.
    for (int frame = 0, turn = 0; frame < 1200 && engine.phase != BattleEngine.Phase.FINISHED; frame++) {
      // A key is pressed only when the engine is active with no attack running or queued, so
      // presses are never buffered and the A, B, X order holds.
      if (engine.active() && engine.playerAttack == null && engine.queued == null) { String key = keys[turn++ % 3]; press(find(root(battle), android.widget.Button.class, key), key); }
      engine.advance(.05f);
      // At frame 30, 1.5 seconds in, a picture of the arena is written to target/arena.png.
      if (frame == 30) snapshot(battle, "target/arena.png");
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(BattleEngine.Phase.FINISHED, engine.phase);
    StandIn.waitFor(() -> text(root(battle), "Resultado e impactos sincronizados.") != null);
    assertNotNull(text(root(battle), engine.won() ? "¡Victoria!" : "Fin del combate"));

    // The first saved battle must carry the winner, opponent, hit count and remaining hit points
    // of this fight, and the history's first record must be the same battle.
    JSONObject record = new CloudStateStore(app).world().getJSONArray("battles").getJSONObject(0);
    assertEquals(engine.won() ? "companion" : "opponent", record.getString("winner"));
    assertEquals("marea", record.getString("opponentId"));
    assertEquals(engine.hits.size(), record.getJSONArray("attacks").length());
    assertEquals(engine.playerHp, record.getInt("companionScore"));
    List<BattleHistoryDialog.Record> records = BattleHistoryDialog.records(new CloudStateStore(app));
    assertEquals(record.getString("id"), records.get(0).data.getString("id"));

    // Back on Main the history lists it; its detail opens the replay of this very record.
    shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
    shadowOf(Looper.getMainLooper()).idle();
    click(root(main), (engine.won() ? "Victoria" : "Derrota") + " · Mareamon");
    click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ver repetición");
    Intent replay = shadowOf(main).getNextStartedActivity();
    assertEquals(record.getString("id"), new JSONObject(replay.getStringExtra("record")).getString("id"));
    BattleReplayActivity player = Robolectric.buildActivity(BattleReplayActivity.class, replay).setup().get();
    // The expected length is the time of the last attack plus 2 seconds, shown as whole seconds; a
    // last hit at 41.3 s gives " / 43 s".
    float duration = (float) record.getJSONArray("attacks").getJSONObject(engine.hits.size() - 1).getDouble("atSeconds") + 2;
    assertNotNull(text(root(player), String.format(Locale.ROOT, " / %.0f s", duration)));
    assertNull(text(root(player), "no tiene datos suficientes"));

    // The result panel leads to the missions screen.
    click(root(battle), "✦ Recompensas");
    assertEquals(MissionsActivity.class.getName(), shadowOf(battle).getNextStartedActivity().getComponent().getClassName());
  }

  @Test @Config(qualifiers = "w411dp-h891dp-mdpi")
  public void missionsListProgressFromTheSavedStateAndClaimTheAura() throws Exception {
    StandIn.signIn("misiones");
    assertEquals(FIXED_AURA, MissionsActivity.aura(app));
    // One won battle with two dodges, as BattleActivity records it, and two daily pulses.
    JSONArray attacks = new JSONArray().put(new JSONObject().put("actor", "opponent").put("dodged", true))
        .put(new JSONObject().put("actor", "opponent").put("dodged", true)).put(new JSONObject().put("actor", "companion").put("damage", 32));
    CloudStateStore store = new CloudStateStore(app);
    // Two entries in daily and a bond of 7 are what the screen shows as 2 / 5 and 7 / 20.
    store.state = new JSONObject().put("personName", "Ana").put("companionId", "muru").put("bond", 7)
        .put("daily", new JSONArray().put(new JSONObject()).put(new JSONObject()))
        .put("world", new JSONObject().put("battles", new JSONArray().put(new JSONObject().put("id", "battle-native-1-marea").put("winner", "companion").put("attacks", attacks))));
    boolean[] saved = new boolean[1];
    // The missions screen is built only after fetch reports success.
    store.fetch(app, (ok, message) -> saved[0] = ok);
    StandIn.waitFor(() -> saved[0]);

    MissionsActivity missions = Robolectric.buildActivity(MissionsActivity.class).setup().get();
    StandIn.waitFor(() -> text(root(missions), "Primer duelo") != null);
    assertNotNull(text(root(missions), "2 / 5"));
    assertNotNull(text(root(missions), "7 / 20"));
    // Exactly one mission is claimable, and claiming it is what changes the aura.
    assertEquals(1, count(root(missions), "Reclamar"));
    assertEquals(FIXED_AURA, MissionsActivity.aura(app));
    press(find(root(missions), TextView.class, "Reclamar"), "Reclamar");
    StandIn.waitFor(() -> text(root(missions), "Reclamada ✓") != null);
    assertNotNull(text(root(missions), "Tu aura · Aura de Marea"));
    assertEquals(0, count(root(missions), "Reclamar"));
    // After the claim, aura returns the claimed colour instead of the default.
    assertEquals(0xFF4AA0FF, MissionsActivity.aura(app));
    snapshot(missions, "target/missions.png");

    // The claim is kept by the server: a new screen shows it claimed too.
    MissionsActivity again = Robolectric.buildActivity(MissionsActivity.class).setup().get();
    StandIn.waitFor(() -> text(root(again), "Reclamada ✓") != null);
  }

  @Test public void withoutAnAnswerTheScreenSaysWhyAndTheLastAuraStays() throws Exception {
    // Clearing the cookies leaves the screen without a session, so it shows the sign-in message.
    android.webkit.CookieManager.getInstance().removeAllCookies(null);
    // The cached aura is given as a hex string, and aura reads it back as the opaque colour
    // 0xFFFF9B8E.
    MissionsActivity.cache(app, new JSONObject().put("aura", "#FF9B8E").put("missions", new JSONArray()));
    MissionsActivity missions = Robolectric.buildActivity(MissionsActivity.class).setup().get();
    StandIn.waitFor(() -> text(root(missions), "Inicia sesión para continuar.") != null);
    assertEquals(0xFFFF9B8E, MissionsActivity.aura(app));
    // A cached answer without an aura field brings aura back to the fixed default.
    MissionsActivity.cache(app, new JSONObject().put("missions", new JSONArray()));
    assertEquals(FIXED_AURA, MissionsActivity.aura(app));
  }

  private static int count(View root, String label) {
    // Counts exact text matches over the whole tree, so the claim button can be checked for
    // presence and absence.
    int found = root instanceof TextView && ((TextView) root).getText().toString().equals(label) ? 1 : 0;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found += count(((ViewGroup) root).getChildAt(i), label);
    return found;
  }
}
