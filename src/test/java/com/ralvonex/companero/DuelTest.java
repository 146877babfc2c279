/*
 * Plays multiplayer flows between separate accounts against one server by switching cookies with
 * StandIn.use. The flows are a full challenge from list to shared battle with a guest combo and
 * both sides' history records, a timing check on repeated room reads, a four-entrant tournament,
 * and the village inbox offering each challenge only once. Screens of the side not in use are
 * paused, or destroyed, before the cookie changes. account, challenge and call talk to the API
 * directly, record polls the signed-in state for battle history, and run advances the main looper
 * by real elapsed time so timed turns progress.
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Duels between two accounts (two cookies, switched while the other side's screen is paused). */
@RunWith(RobolectricTestRunner.class)
public class DuelTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Last five digits of nanoTime, e.g. 1234567890 % 100000 gives "67890". They are appended to
   * account names so each run creates distinct accounts.
   */
  private final String tag = Long.toString(System.nanoTime() % 100000);

  /**
   * Audio is switched off before each test, with commit so the screens built later read it.
   */
  @Before public void quiet() { app.getSharedPreferences("ralvonex_audio", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).commit(); }

  @Test public void challengeAcceptedIsFoughtByBothAndRecorded() throws Exception {
    // account signs each new account in as it goes, so the host has to be selected again before
    // its screen is built.
    String host = account("Ana" + tag, "bisel"), guest = account("Beto" + tag, "nimbo");
    StandIn.use(host);
    ActivityController<ElegidosActivity> hostList = Robolectric.buildActivity(ElegidosActivity.class).setup();
    run(() -> text(hostList.get(), "Beto" + tag) != null);
    // The challenge button is searched only inside the row that holds the guest's name, so the
    // click targets that guest and not another listed account.
    click(find((View) text(hostList.get(), "Beto" + tag).getParent(), v -> v instanceof TextView && "Desafiar".contentEquals(((TextView) v).getText())));
    run(() -> text(hostList.get(), "Esperando respuesta") != null);
    hostList.pause();

    StandIn.use(guest);
    ActivityController<ElegidosActivity> guestList = Robolectric.buildActivity(ElegidosActivity.class).setup();
    run(() -> text(guestList.get(), "Aceptar desafío") != null);
    click(text(guestList.get(), "Aceptar desafío"));
    run(() -> shadowOf(guestList.get()).peekNextStartedActivity() != null);
    // The intent the guest's list started is replayed as the guest's room screen.
    ActivityController<SharedBattleActivity> guestRoom = Robolectric.buildActivity(SharedBattleActivity.class, shadowOf(guestList.get()).getNextStartedActivity()).setup();
    run(() -> text(guestRoom.get(), "Esperando a que el retador inicie") != null);
    guestRoom.pause();

    StandIn.use(host);
    hostList.resume();
    run(() -> text(hostList.get(), "Entrar a la sala") != null);
    click(text(hostList.get(), "Entrar a la sala"));
    // The intent is kept so the room's result can be fed back to the list later.
    Intent duel = shadowOf(hostList.get()).getNextStartedActivity();
    ActivityController<SharedBattleActivity> hostRoom = Robolectric.buildActivity(SharedBattleActivity.class, duel).setup();
    run(() -> text(hostRoom.get(), "Ya puedes iniciar") != null);
    click(text(hostRoom.get(), "Iniciar duelo compartido"));
    // The R move button (tag shared-R) only enables once the duel has started. It is clicked after
    // that, and the screen then names the host's next technique.
    run(() -> hostRoom.get().findViewById(android.R.id.content).findViewWithTag("shared-R").isEnabled());
    click(hostRoom.get().findViewById(android.R.id.content).findViewWithTag("shared-R"));
    run(() -> text(hostRoom.get(), "Próxima técnica · Rayo Prismático") != null);
    hostRoom.pause();

    // The guest builds the combo ↑ ← B on the keys during the countdown (then B stays chosen) and
    // sees the host's move; the host then sees the guest's.
    StandIn.use(guest);
    guestRoom.resume();
    run(() -> guestRoom.get().findViewById(android.R.id.content).findViewWithTag("shared-B").isEnabled());
    // Up and left are sent as full press-release pairs. B gets only a key-down, and the combo is
    // confirmed on that press.
    for (int key : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT}) {
      guestRoom.get().onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
      guestRoom.get().onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
    }
    guestRoom.get().onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
    run(() -> text(guestRoom.get(), "COMBO CONFIRMADO · Secreto Velado") != null);
    run(() -> text(guestRoom.get(), "Rayo Prismático · 22 impacto") != null);
    guestRoom.pause();

    StandIn.use(host);
    hostRoom.resume();
    // The host's screen shows the guest's 14-impact attack and then the win.
    run(() -> text(hostRoom.get(), "Sombra Privada · 14 impacto") != null);
    run(() -> text(hostRoom.get(), "¡Victoria!") != null);
    JSONObject won = record();
    assertTrue(won.getBoolean("won"));
    assertEquals("Nimbomon", won.getString("opponentName"));
    // The record's score starts with 100 followed by an en dash.
    assertTrue(won.getString("score").startsWith("100–"));
    assertEquals(Activity.RESULT_OK, shadowOf(hostRoom.get()).getResultCode());
    // The room's RESULT_OK is handed back to the list, which must then set RESULT_OK on itself
    // too.
    shadowOf(hostList.get()).receiveResult(duel, Activity.RESULT_OK, null);
    assertEquals(Activity.RESULT_OK, shadowOf(hostList.get()).getResultCode());
    hostRoom.pause();

    StandIn.use(guest);
    guestRoom.resume();
    run(() -> text(guestRoom.get(), "Duelo finalizado") != null);
    JSONObject lost = record();
    assertFalse(lost.getBoolean("won"));
    // Both sides record the same duel id. The loser's attack list must include an entry flagged as
    // a combo with the confirmed combo's name.
    assertEquals(won.getString("id"), lost.getString("id"));
    JSONArray attacks = lost.getJSONArray("attacks");
    boolean combo = false;
    for (int i = 0; i < attacks.length(); i++) combo |= attacks.getJSONObject(i).optBoolean("combo") && "Secreto Velado".equals(attacks.getJSONObject(i).optString("name"));
    assertTrue(combo);
  }

  @Test public void noReadOfARunningDuelShowsTheEndBeforeTheWinningAttack() throws Exception {
    String host = account("Ceci" + tag, "bisel"), guest = account("Dani" + tag, "nimbo");
    // account signed the guest in last, so this store reads the guest's own id.
    String guestId = new CloudStateStore(app).account.getString("id");
    challenge(host, guestId);
    StandIn.use(guest);
    // The guest takes the first received challenge and accepts it. The roomCode in that reply
    // builds the room's path.
    String id = call("/api/battles/challenges", null).getJSONArray("received").getJSONObject(0).getString("id");
    String room = "/api/battles/rooms/" + call("/api/battles/challenges", NoemonApi.body("action", "accept").put("id", id)).getString("roomCode");
    call(room, null);
    StandIn.use(host);
    // The host starts the native duel, and each side then submits move index 5.
    call(room, NoemonApi.body("action", "start-native"));
    call(room, NoemonApi.body("action", "input").put("moveIndex", 5));
    StandIn.use(guest);
    call(room, NoemonApi.body("action", "input").put("moveIndex", 5));
    // Each read is replayed as the app does until its next poll, here one landing a second late.
    int reads = 0;
    boolean ended = false;
    // Reads the room every 300 ms for up to 25 s. Each read is checked one second ahead of its
    // server time, where the battle must not yet count as done unless it already names a winner.
    for (long end = System.currentTimeMillis() + 25000; !ended && System.currentTimeMillis() < end; reads++) {
      JSONObject seen = call(room, null).getJSONObject("room"), battle = seen.getJSONObject("battle");
      long now = SharedMatch.date(seen.getString("serverNow"));
      assertTrue("done before the winning attack at read " + reads, !new SharedMatch.Frame(battle, now + 1000).done || battle.has("winnerId"));
      // Ending is judged at the read's own server time, not the shifted one.
      ended = new SharedMatch.Frame(battle, now).done;
      if (!ended) Thread.sleep(300);
    }
    assertTrue(ended);
    // More than ten reads, with a 300 ms pause between them, mean the duel ran over several polls
    // before it ended.
    assertTrue(reads > 10);
  }

  @Test public void tournamentIsCreatedJoinedByFourAndStarted() throws Exception {
    String[] people = new String[4];
    // people holds each account's cookie for later switching.
    for (int i = 0; i < 4; i++) people[i] = StandIn.signIn("Copa" + i + tag);
    StandIn.use(people[0]);
    ActivityController<TournamentsActivity> owner = Robolectric.buildActivity(TournamentsActivity.class).setup();
    run(() -> text(owner.get(), "Solo inician") != null);
    ((EditText) find(owner.get().getWindow().getDecorView(), v -> v instanceof EditText)).setText("Copa " + tag);
    click(text(owner.get(), "Crear torneo"));
    run(() -> text(owner.get(), "Cancelar torneo") != null);
    // The owner's screen is destroyed before switching, so it stops reading as the creator while
    // the others sign up.
    owner.pause().stop().destroy();
    for (int i = 1; i < 4; i++) {
      StandIn.use(people[i]);
      ActivityController<TournamentsActivity> entrant = Robolectric.buildActivity(TournamentsActivity.class).setup();
      run(() -> text(entrant.get(), "Inscribirme") != null);
      click(text(entrant.get(), "Inscribirme"));
      run(() -> text(entrant.get(), "Retirarme") != null);
      entrant.pause().stop().destroy();
    }
    StandIn.use(people[0]);
    ActivityController<TournamentsActivity> start = Robolectric.buildActivity(TournamentsActivity.class).setup();
    // Waits until all four entrants are listed as online and the start button is enabled.
    run(() -> text(start.get(), "4/4 inscritos · 4 en línea") != null && text(start.get(), "Iniciar torneo").isEnabled());
    click(text(start.get(), "Iniciar torneo"));
    run(() -> text(start.get(), "Entrar al combate") != null);
    assertNotNull(text(start.get(), "Semifinal 2"));
    assertNotNull(text(start.get(), "En juego · 4/4"));
    click(text(start.get(), "Entrar al combate"));
    // Entering the match starts a room screen whose intent carries a room code.
    assertNotNull(shadowOf(start.get()).getNextStartedActivity().getStringExtra("room_code"));
  }

  @Test public void inboxOffersEachNewChallengeOnce() throws Exception {
    // me is created last so the store below reads its id. The two others only need their cookies.
    String rival = StandIn.signIn("Rival" + tag), other = StandIn.signIn("Otra" + tag), me = account("Yo" + tag, "muru");
    String myId = new CloudStateStore(app).account.getString("id");
    challenge(rival, myId);
    StandIn.use(me);
    ActivityController<VillageActivity> first = Robolectric.buildActivity(VillageActivity.class).setup();
    // The first offer comes from the rival and is declined with the negative button.
    run(() -> offers() == 1);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Rival" + tag + " te desafía"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    first.pause();
    challenge(other, myId);
    StandIn.use(me);
    first.resume();
    // After resuming, only the new challenge adds a dialog, and accepting it opens the
    // ElegidosActivity list.
    run(() -> offers() == 2);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Otra" + tag + " te desafía"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ElegidosActivity.class.getName(), shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
    first.pause().resume();
    long deadline = System.currentTimeMillis() + 2000;
    // The condition only turns true after the deadline, so this just lets 2 s pass with the looper
    // running. The count must still be 2 afterwards, meaning neither challenge was offered again.
    run(() -> System.currentTimeMillis() > deadline);
    assertEquals(2, offers());
  }

  /** A new account whose cloud state holds a bond with the given starter. */
  private String account(String name, String companionId) throws Exception {
    String cookie = StandIn.signIn(name);
    CloudStateStore store = new CloudStateStore(app);
    // The state is set before the fetch, and run waits for ok to be true, so a fetch that never
    // succeeds ends in the timeout assertion.
    store.state = new JSONObject().put("personName", name).put("companionId", companionId).put("form", "base");
    boolean[] saved = {false};
    store.fetch(app, (ok, message) -> saved[0] = ok);
    run(() -> saved[0]);
    return cookie;
  }

  private void challenge(String from, String targetId) throws Exception {
    StandIn.use(from);
    call("/api/battles/challenges", NoemonApi.body("targetId", targetId));
  }

  /** The stand-in's answer to a GET (null body) or POST through the app's NoemonApi. */
  private static JSONObject call(String path, JSONObject body) throws Exception {
    JSONObject[] answer = {null};
    // Any error reply fails the assertion, with the error text as its message.
    new NoemonApi().request(path, body, (data, error) -> { assertNull(error, error); answer[0] = data; });
    run(() -> answer[0] != null);
    return answer[0];
  }

  /** The newest sharedBattleHistory entry of the signed-in account's state as the stand-in keeps it. */
  private JSONObject record() throws Exception {
    JSONObject[] found = {null};
    boolean[] asking = {false};
    // Each check starts at most one state request. asking blocks new ones while a reply is
    // pending, and polling continues until a non-empty history arrives.
    run(() -> {
      if (found[0] == null && !asking[0]) {
        asking[0] = true;
        new NoemonApi().request("/api/state", null, (data, error) -> {
          asking[0] = false;
          JSONObject state = data == null ? null : data.optJSONObject("state");
          JSONArray history = state == null ? null : state.optJSONArray("sharedBattleHistory");
          if (history != null && history.length() > 0) found[0] = history.optJSONObject(0);
        });
      }
      return found[0] != null;
    });
    return found[0];
  }

  /**
   * Counts every dialog shown so far, dismissed ones included, whose message contains the
   * challenge wording. Each offer therefore adds one for good.
   */
  private static int offers() {
    int count = 0;
    for (Dialog dialog : ShadowDialog.getShownDialogs())
      if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains("te desafía")) count++;
    return count;
  }

  /**
   * performClick returns true only when a click listener ran, so a view without an action fails
   * here.
   */
  private static void click(View view) { assertNotNull(view); assertTrue(view.performClick()); }

  private static TextView text(Activity activity, String part) {
    return (TextView) find(activity.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(part));
  }

  private static View find(View view, Predicate<View> match) {
    if (match.test(view)) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), match);
      if (found != null) return found;
    }
    return null;
  }

  /** Like StandIn.waitFor, but the looper's clock moves with real time, as the rooms' turns do. */
  private static void run(BooleanSupplier done) throws InterruptedException {
    // Gives up after 15 s. Each pass sleeps 20 ms and then idles the looper by the real time since
    // the last pass, e.g. a 35 ms pass moves its clock 35 ms. The final assertion fails if the
    // condition never held.
    long end = System.currentTimeMillis() + 15000, last = System.currentTimeMillis();
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      long now = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
    }
    assertTrue("timed out waiting", done.getAsBoolean());
  }
}
