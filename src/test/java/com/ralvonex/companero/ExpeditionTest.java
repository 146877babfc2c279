/*
 * Tests the expedition screen and its map logic. The first test walks ExpeditionView to a wild
 * encounter, fights it in BattleActivity, feeds its result back, then befriends, binds and checks
 * the collection and town dialogs. The second saves an avatar, taps its way into and out of the
 * refuge, marks the route to a town and compares the minimap dot with the walker. The third runs
 * AdventureMap.walkable and route on a hand-built 5 by 5 map. Helpers find views by text or type,
 * and click requires the view to be present and enabled.
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExpeditionTest {

  /** A new account whose cloud state holds a bond with bisel. */
  private static void bonded(String name) throws Exception {
    StandIn.signIn(name);
    android.content.Context app = RuntimeEnvironment.getApplication();
    CloudStateStore store = new CloudStateStore(app);
    // The state is set before the fetch, and the wait needs ok to be true.
    store.state = new JSONObject().put("personName", "Ana").put("companionId", "bisel").put("form", "base").put("bond", 3);
    boolean[] synced = {false};
    store.fetch(app, (ok, message) -> synced[0] = ok);
    StandIn.waitFor(() -> synced[0]);
  }

  @Test public void walkMeetArenaBefriendAndCapture() throws Exception {
    bonded("expedicion");
    ExpeditionActivity a = Robolectric.buildActivity(ExpeditionActivity.class).setup().get();
    View root = a.getWindow().getDecorView();
    // The HUD line appearing shows the expedition data has loaded.
    StandIn.waitFor(() -> find(root, "0/2 · ♥ 100 · Comida 3") != null);
    ExpeditionView scene = view(root, ExpeditionView.class);
    // Walks up the plaza with the stick until Brumamon is within reach.
    scene.vector(0, -1);
    // Pushes the stick up in 50 ms steps, at most 60 of them (3 s of scene time), until y is at or
    // below 281.
    for (int i = 0; i < 60 && scene.y > 281; i++) scene.advance(.05f);
    scene.vector(0, 0);
    scene.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
    click(root, "Combatir · Brumamon");
    // The fight button starts the arena for a result, and that intent is checked and then replayed
    // into BattleActivity.
    StandIn.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
    Intent arena = shadowOf(a).getNextStartedActivityForResult().intent;
    assertTrue(arena.getBooleanExtra("expedition_arena", false));
    assertEquals("bruma", arena.getStringExtra("opponent_id"));

    BattleActivity battle = Robolectric.buildActivity(BattleActivity.class, arena).setup().get();
    BattleEngine engine = view(battle.getWindow().getDecorView(), BattleArena.class).engine;
    // With enemy HP lowered, repeated A requests at 0.25 s steps end the duel within the 200-step
    // cap.
    engine.enemyHp = 6; // the duel's last blows
    for (int i = 0; i < 200 && engine.phase != BattleEngine.Phase.FINISHED; i++) { engine.request("A"); engine.advance(.25f); }
    click(battle.getWindow().getDecorView(), "Volver al camino");
    // The battle's result code and intent go back to the expedition screen, which then shows the
    // wild resident.
    shadowOf(a).receiveResult(arena, shadowOf(battle).getResultCode(), shadowOf(battle).getResultIntent());
    StandIn.waitFor(() -> find(root, "Brumamon · salvaje") != null);

    click(root, "Dar comida");
    // Feeding raises trust to 25 of 40, which is below the threshold, so binding stays disabled
    // until play reaches 40.
    StandIn.waitFor(() -> find(root, "Confianza 25/40") != null);
    assertFalse(find(root, "Vincular").isEnabled());
    click(root, "Jugar");
    StandIn.waitFor(() -> find(root, "Confianza 40/40") != null);
    click(root, "Vincular");
    StandIn.waitFor(() -> find(root, "Ya vinculado") != null);
    // After binding, the progress reads one of two and food is down from 3 to 2.
    assertTrue(((TextView) find(root, "1/2 · ")).getText().toString().contains("Comida 2"));
    click(root, "Continuar ruta");
    StandIn.waitFor(() -> find(root, "Continúas la ruta.") != null);
    scene.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
    assertTrue(find(root, "Entrenar · Brumamon") != null);

    click(root, "Colección");
    View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertTrue(find(sheet, "Descansa en casa") != null && find(sheet, "Vínculo por juego.") != null);
    // Taking the bound companion along turns the sheet's label into the accompanying one.
    click(sheet, "Llevar conmigo");
    StandIn.waitFor(() -> find(sheet, "Te acompaña") != null);
    ShadowDialog.getLatestDialog().dismiss();
    click(root, "Pueblos");
    Dialog towns = ShadowDialog.getLatestDialog();
    // The first town must be listed as visited.
    assertTrue(find(towns.getWindow().getDecorView(), "1 · Villa Acuerdo") != null && find(towns.getWindow().getDecorView(), "Visitado") != null);
  }

  @Test public void leavingTheRefugeWalksByTapsMarksTheTownAndShowsTheSavedAvatar() throws Exception {
    bonded("ruta" + System.nanoTime());
    AvatarActivity editor = Robolectric.buildActivity(AvatarActivity.class).setup().get();
    View screen = editor.getWindow().getDecorView();
    StandIn.waitFor(() -> find(screen, "Personaliza tu presencia en el mundo.") != null);
    view(screen, EditText.class).setText("Marinera");
    click(screen, "Guardar avatar");
    StandIn.waitFor(() -> find(screen, "Avatar guardado") != null);

    ExpeditionActivity a = Robolectric.buildActivity(ExpeditionActivity.class).setup().get();
    View root = a.getWindow().getDecorView();
    ExpeditionView scene = view(root, ExpeditionView.class);
    // The scene's data arrives asynchronously and holds the saved avatar name.
    StandIn.waitFor(() -> scene.data != null);
    assertEquals("Marinera", scene.data.getJSONObject("avatar").getString("name"));
    JSONObject refuge = scene.data.getJSONObject("map").getJSONArray("buildings").getJSONObject(0);
    JSONObject town = scene.data.getJSONObject("map").getJSONArray("towns").getJSONObject(0);
    walkTo(scene, (float) refuge.getDouble("doorX"), (float) refuge.getDouble("doorY"));
    click(root, "Entrar · Refugio de la plaza");
    StandIn.waitFor(() -> find(root, "Salir a la ruta") != null);
    click(root, "Salir a la ruta");
    // Leaving the refuge clears the inside field of the scene's state.
    StandIn.waitFor(() -> scene.state().isNull("inside"));
    click(root, "Pueblos");
    click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Marcar camino");
    assertTrue(find(root, "Sigue los puntos luminosos hasta Villa Acuerdo.") != null);
    walkTo(scene, (float) town.getDouble("x"), (float) town.getDouble("y"));
    // The minimap's dot stands where its map image shows the walker: {left, top, width, height,
    // image width, image height, dot x, dot y}.
    float[] mini = new float[8];
    // The overridden canvas records every drawBitmap call with a null source rectangle into
    // mini[0..5], and the first circle drawn after such a bitmap into mini[6..7].
    scene.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
      @Override public void drawBitmap(Bitmap b, android.graphics.Rect src, android.graphics.RectF dst, android.graphics.Paint p) {
        if (src == null) System.arraycopy(new float[]{dst.left, dst.top, dst.width(), dst.height(), b.getWidth(), b.getHeight()}, 0, mini, 0, 6);
        super.drawBitmap(b, src, dst, p);
      }
      @Override public void drawCircle(float x, float y, float r, android.graphics.Paint p) {
        if (mini[2] > 0 && mini[6] == 0) { mini[6] = x; mini[7] = y; }
        super.drawCircle(x, y, r, p);
      }
    });
    float mapWidth = scene.data.getJSONObject("map").getInt("width");
    // Converts the dot back to world units. x is (dotX − left) / width × map width. y uses the
    // image's aspect ratio: for example, a fraction of 0.25 of height on a 200 by 100 image with
    // map width 3200 gives 0.25 × 100 × 3200 / 200 = 400. Both must lie within 8 units of the
    // walker.
    assertEquals(scene.x, (mini[6] - mini[0]) / mini[2] * mapWidth, 8);
    assertEquals(scene.y, (mini[7] - mini[1]) / mini[3] * mini[5] * mapWidth / mini[4], 8);
  }

  /** Taps the map at this world point and walks the route the tap gives, frame by frame. */
  private static void walkTo(ExpeditionView scene, float x, float y) {
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // A frame is drawn first so that the scale and offset fields read next match the view's
    // current layout.
    scene.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
    float scale = ReflectionHelpers.getField(scene, "scale"), cx = ReflectionHelpers.getField(scene, "cx"), cy = ReflectionHelpers.getField(scene, "cy");
    // The world point becomes view pixels as (x − cx) × scale. A lone ACTION_UP at that spot is
    // sent as the tap.
    scene.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (x - cx) * scale, (y - cy) * scale, 0));
    // Advances in 50 ms steps until aimX turns NaN, capped at 600 steps (30 s of scene time). The
    // walker must then stand within 4 units of the point.
    for (int i = 0; i < 600 && !Float.isNaN(scene.aimX); i++) scene.advance(.05f);
    assertEquals(x, scene.x, 4);
    assertEquals(y, scene.y, 4);
    scene.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
  }

  @Test public void routesGoAroundWallsAndLockedRegions() throws Exception {
    // Tiles are 32 px on a 5 by 5 grid. The '6' tiles fill column 2 of rows 0 and 1, and region
    // grid column 4 is region 1, which has a captures value of 1. The building covers x 0–64 and y
    // 96–128.
    JSONObject map = new JSONObject().put("width", 160).put("height", 160).put("tileSize", 32).put("cols", 5).put("rows", 5)
        .put("tiles", new JSONArray().put("00600").put("00600").put("00000").put("00000").put("00000"))
        .put("regionsGrid", new JSONArray().put("00001").put("00001").put("00001").put("00001").put("00001"))
        .put("regions", new JSONArray().put(new JSONObject().put("captures", 0)).put(new JSONObject().put("captures", 1)))
        .put("buildings", new JSONArray().put(new JSONObject().put("x", 0).put("y", 96).put("width", 64).put("height", 32)))
        .put("landmarks", new JSONArray());
    JSONArray collection = new JSONArray();
    JSONObject d = new JSONObject().put("map", map).put("state", new JSONObject().put("collection", collection));
    assertTrue(AdventureMap.walkable(d, 16, 16));
    assertFalse(AdventureMap.walkable(d, 80, 16));   // tree
    assertFalse(AdventureMap.walkable(d, 3, 16));    // map border
    assertFalse(AdventureMap.walkable(d, 20, 110));  // inside the building
    assertTrue(AdventureMap.walkable(d, 20, 124));   // its doorstep
    assertFalse(AdventureMap.walkable(d, 144, 16));  // region not yet opened

    // Column 2 is blocked in rows 0 and 1, so the route from tile (0,0) to tile (3,0) detours
    // through (80,80), the center of tile (2,2). Both endpoints are exact, and every point on it
    // is walkable.
    List<PointF> path = AdventureMap.route(d, 16, 16, 112, 16);
    assertEquals(new PointF(16, 16), path.get(0));
    assertEquals(new PointF(112, 16), path.get(path.size() - 1));
    assertTrue(path.contains(new PointF(80, 80)));   // around the trees, through row 2
    for (PointF p : path) assertTrue(AdventureMap.walkable(d, p.x, p.y));
    // The locked region can't be reached. Once the collection holds one entry, matching region 1's
    // captures value of 1, it becomes walkable and routable.
    assertTrue(AdventureMap.route(d, 16, 16, 144, 16).isEmpty());
    collection.put(new JSONObject().put("id", "bruma"));
    assertTrue(AdventureMap.walkable(d, 144, 16));
    assertFalse(AdventureMap.route(d, 16, 16, 144, 16).isEmpty());
  }

  /**
   * Depth-first search that returns the first TextView whose text contains the fragment.
   */
  private static View find(View v, String text) {
    if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View hit = find(((ViewGroup) v).getChildAt(i), text);
      if (hit != null) return hit;
    }
    return null;
  }

  private static <T> T view(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      T hit = view(((ViewGroup) v).getChildAt(i), type);
      if (hit != null) return hit;
    }
    return null;
  }

  /**
   * Fails with the text as its message when no view matches or the match is disabled.
   */
  private static void click(View root, String text) {
    View v = find(root, text);
    assertTrue(text, v != null && v.isEnabled());
    v.performClick();
  }
}
