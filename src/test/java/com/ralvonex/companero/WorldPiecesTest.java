package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The World tab's encounter dialog, society and chapters screens, opened from their callers. */
@RunWith(RobolectricTestRunner.class)
public class WorldPiecesTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /** A local bond with the given world, kept where MainActivity's store reads it. */
  private void bond(JSONObject world) throws Exception {
    // apply() updates the in-memory preferences at once, so an activity built right after sees the
    // bond flag, name and companion id.
    app.getSharedPreferences("ralvonex_native", Context.MODE_PRIVATE).edit().putBoolean("bond_created", true)
        .putString("person_name", "Lía").putString("companion_id", "bisel").apply();
    CloudStateStore store = new CloudStateStore(app);
    store.useLocalFallback(app);
    // The world object goes into the store's state after the local fallback is chosen, then is
    // persisted for the activity to load.
    store.state.put("world", world);
    store.persist(app);
  }

  /** MainActivity on the Mundo tab (Explorar panel). */
  private MainActivity world() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The tab label is a symbol, a newline and the word, and it must match the text exactly.
    click(view(main.getWindow().getDecorView(), "✧\nMundo"));
    return main;
  }

  /** The screen a World tab launch button starts. */
  private <T extends android.app.Activity> T launched(MainActivity main, String button, Class<T> type) {
    click(view(main.getWindow().getDecorView(), button));
    // Under Robolectric a click only records the intent. The test checks its class and builds that
    // activity from the same intent, so the extras carry over.
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(type.getName(), next.getComponent().getClassName());
    return Robolectric.buildActivity(type, next).setup().get();
  }

  /**
   * Depth-first search, root included, for the first view whose content description or TextView
   * text equals the label exactly; returns null when nothing matches.
   */
  private static View view(View root, String label) {
    if (label.equals(String.valueOf(root.getContentDescription()))
        || root instanceof TextView && label.equals(((TextView) root).getText().toString())) return root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
      View found = view(((ViewGroup) root).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }

  private static void click(View view) {
    assertNotNull("view not found", view);
    view.performClick();
    // Idling runs work the click posted to the main looper, such as showing a dialog.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test public void encounterOpensDossierBattleAndTalk() throws Exception {
    CookieManager.getInstance().removeAllCookies(null);
    bond(new JSONObject().put("residents", new JSONObject().put("bruma", new JSONObject().put("region", "fondo"))));
    MainActivity main = world();
    click(view(main.getWindow().getDecorView(), "Encontrar Brumamon"));
    // The dialog is read from the activity's field, so it is the one this click opened.
    Dialog encounter = main.mapEncounterDialog;
    assertEquals("bruma", main.mapEncounterDialog.residentId);
    View panel = encounter.getWindow().getDecorView();
    assertNotNull(view(panel, "Vive en Fondo Blanco"));
    // A resident's encounter offers no talk; the companion's encounter below offers talk but no
    // battle.
    assertNull(view(panel, "Hablar con Biselmon"));
    // Opening the dossier closes the encounter, and the dossier keeps the same resident id.
    click(view(panel, "Ver ficha"));
    assertFalse(encounter.isShowing());
    assertTrue(main.dossierDialog.isShowing());
    assertEquals("bruma", main.dossierDialog.residentId());
    main.dossierDialog.dismiss();

    // A new encounter is needed because the previous one closed.
    click(view(main.getWindow().getDecorView(), "Encontrar Brumamon"));
    click(view(main.mapEncounterDialog.getWindow().getDecorView(), "Combatir contra Brumamon"));
    Intent battle = shadowOf(main).getNextStartedActivity();
    assertEquals(BattleActivity.class.getName(), battle.getComponent().getClassName());
    assertEquals("bruma", battle.getStringExtra("opponent_id"));

    // The companion marker is found by its tag, not by its text.
    click(main.getWindow().getDecorView().findViewWithTag("map-companion"));
    panel = main.mapEncounterDialog.getWindow().getDecorView();
    assertNull(view(panel, "Combatir contra Biselmon"));
    click(view(panel, "Hablar con Biselmon"));
    // Talking clears the encounter field to null and shows the talk screen in the main window.
    assertNull(main.mapEncounterDialog);
    assertNotNull(view(main.getWindow().getDecorView(), "Habla con Biselmon"));
  }

  @Test public void societyListsResidentsWhereTheyLiveAndOpensADossier() throws Exception {
    CookieManager.getInstance().removeAllCookies(null);
    bond(new JSONObject().put("residents", new JSONObject().put("velaria", new JSONObject().put("region", "selva"))));
    SocietyActivity society = launched(world(), "ARCMONIA · Sociedad viva", SocietyActivity.class);
    View screen = society.getWindow().getDecorView();
    // The count reads 13 and Calamomon is listed although only velaria was seeded; Velariamon
    // shows its seeded region.
    assertNotNull(view(screen, "13 habitantes de la Entremarea y dónde viven ahora. Toca uno para abrir su ficha."));
    assertNotNull(view(screen, "Calamomon, vive en Puerto Remiendo. Abrir ficha."));
    click(view(screen, "Velariamon, vive en Selva de Ecos. Abrir ficha."));
    // The row opens its dossier as a dialog, so the latest dialog must be a showing DossierDialog
    // for velaria.
    Dialog dossier = ShadowDialog.getLatestDialog();
    assertTrue(dossier instanceof DossierDialog && dossier.isShowing());
    assertEquals("velaria", ((DossierDialog) dossier).residentId());
  }

  @Test public void chaptersMarkTheDiscoveriesTheServerReports() throws Exception {
    // Signing in sets the session cookie that the store's fetch sends.
    StandIn.signIn("Nadia");
    // A battle against Rescoldomon, a form of Candelamon, is what the account did.
    bond(new JSONObject().put("battles", new JSONArray().put(new JSONObject().put("id", "b1").put("opponentName", "Rescoldomon"))));
    CloudStateStore store = new CloudStateStore(app);
    AtomicReference<Boolean> synced = new AtomicReference<>();
    // fetch answers through a callback, and the reference stays null until then, so waitFor polls
    // for non-null before success is checked.
    store.fetch(app, (ok, message) -> synced.set(ok));
    StandIn.waitFor(() -> synced.get() != null);
    assertTrue(synced.get());
    ChaptersActivity chapters = launched(world(), "✦ Capítulos · 24 nuevas especies", ChaptersActivity.class);
    View screen = chapters.getWindow().getDecorView();
    assertNotNull(view(screen, "Oleajemon. Por descubrir."));
    // The undiscovered row shows at once, while the discovered mark arrives later and is polled.
    StandIn.waitFor(() -> view(screen, "Candelamon. ✦ Descubierta.") != null);
    assertNotNull(view(screen, "1 de 24 descubiertas."));
    assertNotNull(view(screen, "Fogaremon · Rescoldomon · Hornazamon"));
    // The discovery also appears among ExpansionCatalog's unlocked ids for this context.
    assertTrue(ExpansionCatalog.unlocked(app).contains("candela"));
  }

  @Test public void bondingShowsTheTwelveCandidates() {
    // No bond is seeded and no session cookie is sent, so the main screen offers to create a local
    // bond.
    CookieManager.getInstance().removeAllCookies(null);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(view(main.getWindow().getDecorView(), "Crear vínculo local"));
    // The neutral button of the dialog that opened starts the candidates screen, flagged by a
    // boolean extra.
    click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
    Intent next = shadowOf(main).getNextStartedActivity();
    assertTrue(next.getBooleanExtra("candidates", false));
    ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, next).setup().get();
    View screen = chapters.getWindow().getDecorView();
    assertNotNull(view(screen, "Los 12 candidatos"));
    // The parent of one candidate row holds exactly twelve children.
    assertEquals(12, ((ViewGroup) view(screen, "Murumon. Especie original.").getParent()).getChildCount());
    assertNotNull(view(screen, "Noctalmon. Por descubrir."));
    // Noctalmon is listed as undiscovered, while Penumbramon has no such row.
    assertNull(view(screen, "Penumbramon. Por descubrir."));
  }
}
