/*
 * Exercises the daily-life features end to end under Robolectric: the life panel's feeding and
 * home building, scene travel and shared care moments, avatar saving, and the village walk with a
 * second account. It also runs direct checks of CareGuide and SceneView's walkable floor. Each
 * networked test signs in with StandIn under a name suffixed with System.nanoTime(), so each run
 * gets its own account. It then drives real views and uses StandIn.waitFor with a condition. The
 * private helpers find views by text or type, click and then idle the main looper, and act as a
 * second HTTP client of the same account using its session cookie.
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Daily life, living scenes, the avatar and the shared village against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LifeTest {

  @Test public void lifePanelFeedsAndBuildsHome() throws Exception {
    StandIn.signIn("Vida" + System.nanoTime());
    // WorldScreen builds the panel for a MainActivity; here it sits in a plain Activity.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
    CloudStateStore store = new CloudStateStore(main);
    // A one-element array lets the callback lambda set the flag that the wait below reads.
    boolean[] synced = {false};
    store.fetch(main, (ok, message) -> synced[0] = true);
    // The store has finished its fetch before the map and the panel are created from it.
    StandIn.waitFor(() -> synced[0]);
    // The selection callback is a no-op; this test never taps the map.
    WorldView map = new WorldView(main, store, id -> {});
    LifePanel panel = new LifePanel(main, map);
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    // The panel is wrapped in a ScrollView and made the host's content, so it has a window that
    // can be shown.
    ScrollView scroll = new ScrollView(host); scroll.addView(panel); host.setContentView(scroll);
    // The panel polls only while its window shows.
    StandIn.showWindow(host.getWindow().getDecorView());
    // The vitals line is read only once the feed button has become enabled.
    StandIn.waitFor(() -> find(panel, "Comer", false).isEnabled());
    // Prefix match, so the line may carry more text after the two vitals.
    assertNotNull(find(panel, "Energía 80%  ·  Alimento 70%", true));
    assertNotNull(find(panel, "Reunir piezas para un hogar · 0/3", false));

    click(find(panel, "Comer", false));
    StandIn.waitFor(() -> find(panel, "Comiendo con ganas", false) != null);
    // One feed took satiety from 70% to 95%, a rise of 25 points, while energy stayed at 80%.
    assertNotNull(find(panel, "Energía 80%  ·  Alimento 95%", true));

    click(find(panel, "Construir hogar", false));
    StandIn.waitFor(() -> find(panel, "Construyendo…", false) != null);
    // While building, the button shows the in-progress label and stays disabled.
    assertTrue(!find(panel, "Construyendo…", false).isEnabled());
  }

  @Test public void sceneChoosesPlaceEntersAndSharesCareMoment() throws Exception {
    // The cookie lets call() act as a second device of this same account later in the test.
    String cookie = StandIn.signIn("Escena" + System.nanoTime());
    SceneActivity activity = Robolectric.buildActivity(SceneActivity.class).setup().get();
    View screen = activity.getWindow().getDecorView();
    // Without a place yet, the first snapshot opens the chooser.
    StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && find(dialog(), "Guardar y viajar", false) != null);
    // A place is picked in the chooser before confirming; the screen then shows that place's full
    // name.
    click(find(dialog(), "Cascada", false));
    click(find(dialog(), "Guardar y viajar", false));
    StandIn.waitFor(() -> find(screen, "Cascada de Ecos", false) != null);

    // Entering the place brings up the in-scene actions such as Observar.
    click(find(screen, "Entrar", false));
    assertNotNull(find(screen, "Observar", false));
    // Another device of the same account acts first: the stale revision is refused, the screen
    // reloads, and the same tap then goes through.
    JSONObject now = call(cookie, "/api/world/life", null);
    // Posts an avatar change carrying the current revision, so the revision the scene screen
    // loaded earlier is now behind.
    call(cookie, "/api/world/life", new JSONObject().put("action", "avatar").put("revision", now.getInt("revision")).put("avatar", new JSONObject()));
    click(find(screen, "Juntos", false));
    click(find(dialog(), "Compartir comida", false));
    StandIn.waitFor(() -> find(screen, "Tu Noemon cambió mientras tanto", true) != null);
    // Each evaluation of the condition taps the choice again, so the wait keeps retrying until the
    // reloaded screen accepts it and shows the moment.
    StandIn.waitFor(() -> { click(find(dialog(), "Compartir comida", false)); return find(screen, "Momento", false) != null; });
    // While the moment runs, satiety still reads 70%.
    assertNotNull(find(screen, "Alimento 70%", false));
    // The benefit is kept when the moment ends; a later poll shows it.
    StandIn.waitFor(() -> { pause(400); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
      return find(screen, "Momento terminado", true) != null; });
    // After the moment, satiety reads 95%: the same +25 that a feed gives in the panel test. The
    // Juntos action is offered again.
    assertNotNull(find(screen, "Alimento 95%", false));
    assertNotNull(find(screen, "Juntos", false));
  }

  @Test public void avatarSavedIsShownOnNextLoad() throws Exception {
    StandIn.signIn("Avatar" + System.nanoTime());
    AvatarActivity editor = Robolectric.buildActivity(AvatarActivity.class).setup().get();
    View screen = editor.getWindow().getDecorView();
    StandIn.waitFor(() -> find(screen, "Personaliza tu presencia en el mundo.", false) != null);
    // Two options are selected by label and a name is typed; all three must come back on reload.
    click(find(screen, "Viajero", false));
    click(find(screen, "Aurora", false));
    ((EditText) find(screen, EditText.class)).setText("Marinera");
    click(find(screen, "Guardar avatar", false));
    StandIn.waitFor(() -> find(screen, "Avatar guardado", true) != null);

    // A second, fresh activity has none of the first one's view state, so what it shows must have
    // been loaded again.
    AvatarActivity again = Robolectric.buildActivity(AvatarActivity.class).setup().get();
    View next = again.getWindow().getDecorView();
    StandIn.waitFor(() -> find(next, "Personaliza tu presencia en el mundo.", false) != null);
    assertEquals("Marinera", ((EditText) find(next, EditText.class)).getText().toString());
    assertTrue(find(next, "Viajero", false).isSelected());
    assertTrue(find(next, "Aurora", false).isSelected());
  }

  @Test public void villageConsentWalkAndSecondAccountPresent() throws Exception {
    String other = "Beto" + System.nanoTime();
    String otherCookie = StandIn.signIn(other);
    // The second account enters the village directly over HTTP, so it is already present when the
    // app's account arrives.
    call(otherCookie, "/api/world/village", new JSONObject().put("action", "enter"));
    StandIn.signIn("Ana" + System.nanoTime());
    VillageActivity village = Robolectric.buildActivity(VillageActivity.class).setup().get();
    View screen = village.getWindow().getDecorView();
    // The village first asks for consent in a dialog; its positive button accepts.
    StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StandIn.waitFor(() -> find(screen, "Barrio 1 · tu aventura", false) != null);

    // A tap on open ground walks there; taps while the first ping is out are dropped, so tap again.
    View map = find(screen, VillageView.class);
    // Each try pauses 100 ms of real time and sends a down and an up at 80% across and 70% down
    // the map. It then idles the looper and stops once the walk status appears.
    StandIn.waitFor(() -> { pause(100);
      for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.getWidth() * .8f, map.getHeight() * .7f, 0));
      shadowOf(Looper.getMainLooper()).idle();
      return find(screen, "Caminando juntos", true) != null; });

    click(find(screen, "Elegidos", false));
    // Exact match: the chosen-companions list names the second account together with its
    // companion.
    assertNotNull(find(dialog(), other + " · Biselmon", false));
    ShadowDialog.getLatestDialog().dismiss();
    click(find(screen, "Mi hogar", false));
    // The build button in the home dialog is awaited before it is tapped.
    StandIn.waitFor(() -> find(dialog(), "Construir hogar", false) != null);
    click(find(dialog(), "Construir hogar", false));
    StandIn.waitFor(() -> find(screen, "Tu Noemon construye su hogar", true) != null);
  }

  @Test public void careGuideSuggestsLowestVitalUnderItsThreshold() throws Exception {
    // Satiety 30/45 = .67 and joy 33/55 = .6: the lower ratio wins.
    assertEquals("play", CareGuide.suggest(new JSONObject().put("satiety", 30).put("joy", 33)).action);
    // Energy 39 is under its threshold of 40 (the next case sits exactly at 40), so resting is
    // suggested.
    assertEquals("rest", CareGuide.suggest(new JSONObject().put("energy", 39)).action);
    // Exactly at a threshold is not below it; missing vitals and no life count as full.
    assertEquals("pet", CareGuide.suggest(new JSONObject().put("satiety", 45).put("energy", 40).put("joy", 55)).action);
    assertEquals("pet", CareGuide.suggest(null).action);
    // value maps NaN to 100 and -3 to 0.
    assertEquals(100, CareGuide.value(Double.NaN));
    assertEquals(0, CareGuide.value(-3));
  }

  @Test public void sceneFloorKeepsTheAvatarOnWalkableGround() throws Exception {
    SceneView view = new SceneView(RuntimeEnvironment.getApplication());
    // Starts from the point set by place(): (52, 64) in the cascada scene, with no care moment.
    view.accept(place("cascada", null));
    view.enterAvatar(true);
    view.walk(100, 0);
    view.offset += 60_000;
    // A walk toward (100, 0) ends at (65, 23): the cascada ground keeps the avatar short of the
    // requested point.
    assertEquals(65f, view.avatarPosition()[0], .01f);
    assertEquals(23f, view.avatarPosition()[1], .01f);
    view.accept(place("plaza", null));
    view.walk(0, 200);
    view.offset += 60_000;
    // In the plaza, a walk toward (0, 200) ends at (12, 86).
    assertEquals(12f, view.avatarPosition()[0], .01f);
    assertEquals(86f, view.avatarPosition()[1], .01f);
    // During a care moment the avatar stays where the moment put it.
    view.accept(place("plaza", new JSONObject().put("kind", "pet").put("callerX", 40).put("callerY", 70)));
    view.walk(80, 80);
    // The walk is ignored, and x stays at the care moment's callerX of 40.
    assertEquals(40f, view.avatarPosition()[0], .01f);
  }

  /**
   * Builds the snapshot shape that SceneView.accept reads: serverTime set to now, and a life
   * holding position (52, 64), the scene id and the care moment. org.json's put with a null value
   * removes the key, so a null care leaves no care field at all.
   */
  private static JSONObject place(String id, JSONObject care) throws Exception {
    JSONObject life = new JSONObject().put("x", 52).put("y", 64).put("scene", new JSONObject().put("id", id)).put("care", care);
    return new JSONObject().put("serverTime", System.currentTimeMillis()).put("life", life);
  }

  /**
   * Returns null when no dialog has been shown yet; find accepts a null root, so lookups in it
   * simply return null.
   */
  private static View dialog() {
    Dialog shown = ShadowDialog.getLatestDialog();
    return shown == null ? null : shown.getWindow().getDecorView();
  }

  /**
   * Asserts enabled first, so a disabled control fails the test instead of taking a click. It then
   * idles the main looper so work posted by the click runs.
   */
  private static void click(View view) { assertTrue(view.isEnabled()); view.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Wraps InterruptedException as unchecked so the wait lambdas can call it.
   */
  private static void pause(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

  /** The first view whose text or description is `text`, or starts with it. */
  private static View find(View view, String text, boolean prefix) {
    if (view == null) return null;
    // Checks the TextView text first, then the content description, so icon-only views can match
    // by description. The search runs depth first, parents before children.
    for (CharSequence shown : new CharSequence[]{view instanceof TextView ? ((TextView) view).getText() : null, view.getContentDescription()})
      if (shown != null && (prefix ? shown.toString().startsWith(text) : shown.toString().equals(text))) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text, prefix);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Depth-first search for the first view of the given class, the root included.
   */
  private static View find(View view, Class<?> type) {
    if (type.isInstance(view)) return view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** Another client of the account with this cookie: GET when body is null, else POST. */
  private static JSONObject call(String cookie, String path, JSONObject body) throws Exception {
    // Uses the app's own base URL with the given session cookie, so the server sees the same
    // account as the app.
    HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.BASE_URL + path).openConnection();
    c.setRequestProperty("Cookie", cookie);
    if (body != null) {
      // setDoOutput lets the request carry a body; the JSON is sent UTF-8 encoded.
      c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
    }
    // A status of 400 or above reads the error stream, so a refused request still returns its JSON
    // body instead of throwing.
    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
