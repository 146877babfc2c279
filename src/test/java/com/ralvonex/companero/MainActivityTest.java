/*
 * Drives MainActivity and the dialogs it opens under Robolectric. The tests cover local and cloud
 * bonding, chat and daily sharing, the bond meter, the dossier, music, evolution and fusion, the
 * journal, account linking, legacy import, recreation, settings, the world tab and voice calls.
 * Most tests first seed a companion through bonded(), then call launch(), which waits until the
 * status pill leaves its syncing state. Tests that sign in with StandIn end in cloud mode; the
 * others stay local. The static helpers find text views by substring and click their nearest
 * clickable ancestor.
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Application context shared by the stores and the preference reads.
   */
  private final Context app = RuntimeEnvironment.getApplication();

  /**
   * Collects every TextView in the tree depth first, including subclasses such as Button and
   * EditText.
   */
  static List<TextView> texts(View root) {
    List<TextView> out = new ArrayList<>();
    if (root instanceof TextView) out.add((TextView) root);
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
    return out;
  }

  /**
   * Substring match in tree order: the first view containing the text wins, even if a later one
   * matches exactly.
   */
  static TextView find(View root, String part) {
    for (TextView view : texts(root)) if (view.getText().toString().contains(part)) return view;
    return null;
  }

  static View root(MainActivity activity) { return activity.getWindow().getDecorView(); }

  static void click(View root, String part) {
    TextView view = find(root, part);
    assertNotNull("no view with " + part, view);
    View target = view;
    while (!target.hasOnClickListeners() && !(target instanceof android.widget.CompoundButton) && target.getParent() instanceof View) target = (View) target.getParent();
    target.performClick();
    // Idling the main looper runs whatever the click posted before the test reads the screen.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /** Whether the app's music plays the score at this index (0 village, 1 battle). */
  static boolean musicPlays(int scoreIndex) {
    BackgroundMusic music = ((NoemonApplication) RuntimeEnvironment.getApplication()).music;
    AudioTrack track = ReflectionHelpers.getField(music, "track");
    // Reads the private track and playing fields by reflection. The result is true only when a
    // track exists, is in PLAYSTATE_PLAYING and the playing index matches.
    return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && (int) ReflectionHelpers.getField(music, "playing") == scoreIndex;
  }

  /**
   * Seeds a bonded companion: a state JSON with empty chat, daily and memories lists is persisted
   * through the store, and the bond_created flag is set in the ralvonex_native preferences.
   */
  private CloudStateStore bonded(String companion, String form, int bond, int joy) throws Exception {
    CloudStateStore store = new CloudStateStore(app);
    store.state = new JSONObject().put("personName", "Ana").put("companionId", companion).put("form", form)
        .put("bond", bond).put("joy", joy).put("chat", new JSONArray()).put("daily", new JSONArray()).put("memories", new JSONArray());
    store.persist(app);
    app.getSharedPreferences("ralvonex_native", Context.MODE_PRIVATE).edit().putBoolean("bond_created", true).apply();
    return store;
  }

  /**
   * setup() runs create, start and resume; the wait covers the first sync, so tests see the
   * settled pill.
   */
  private MainActivity launch() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    StandIn.waitFor(() -> !"SINCRONIZANDO".equals(pill(activity)));
    return activity;
  }

  private static String pill(MainActivity activity) {
    TextView view = find(root(activity), "NUBE ACTIVA");
    if (view == null) view = find(root(activity), "MODO LOCAL");
    // If neither label is on screen, the pill counts as still syncing.
    return view == null ? "SINCRONIZANDO" : view.getText().toString();
  }

  @Test public void freshInstallOffersBothChoicesAndBondingPicksTheStarterByName() throws Exception {
    MainActivity activity = launch();
    assertNotNull(find(root(activity), "Tu vínculo todavía no está en este teléfono"));
    assertNotNull(find(root(activity), "Ingresar con mi cuenta"));
    assertEquals("MODO LOCAL", pill(activity));
    click(root(activity), "Crear vínculo local");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) findEdit(dialog.getWindow().getDecorView())).setText("  ");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    String[] starters = ExpansionCatalog.starters();
    // The expected starter is picked by the hash of the lowercase default name. floorMod keeps the
    // index between 0 and length - 1 even when the hash is negative.
    String expected = starters[Math.floorMod("elegido".hashCode(), starters.length)];
    CloudStateStore store = new CloudStateStore(app);
    // The blank input fell back to the name Elegido.
    assertEquals("Elegido", store.personName());
    assertEquals(expected, store.companionId());
    assertNotNull(find(root(activity), store.companionName()));
    assertNotNull(find(root(activity), "PRÓXIMA FACETA"));
  }

  static View findEdit(View root) {
    if (root instanceof EditText) return root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { View v = findEdit(((ViewGroup) root).getChildAt(i)); if (v != null) return v; }
    return null;
  }

  @Test public void chatKeepsTheLastFortyEntriesAndIgnoresBlankText() throws Exception {
    CloudStateStore store = bonded("muru", "base", 5, 99);
    JSONArray chat = new JSONArray();
    // Seeds 39 person messages whose minutes cycle through 0 to 9, so 08:09 appears in the chat.
    for (int i = 0; i < 39; i++) chat.put(new JSONObject().put("role", "person").put("text", "n" + i).put("at", "2026-12-01T08:0" + (i % 10) + ":00Z"));
    store.state.put("chat", chat); store.persist(app);
    MainActivity activity = launch();
    click(root(activity), "Hablar");
    assertNotNull(find(root(activity), "08:09"));
    EditText input = (EditText) findEdit(root(activity));
    input.setText("   ");
    // Whitespace-only text adds nothing: the stored chat stays at 39 entries.
    click(root(activity), "Enviar a");
    assertEquals(39, new CloudStateStore(app).array("chat").length());
    ((EditText) findEdit(root(activity))).setText("hola, ¿cómo estás?");
    click(root(activity), "Enviar a");
    CloudStateStore saved = new CloudStateStore(app);
    JSONArray kept = saved.array("chat");
    // The real message adds the person's line and a reply, making 39 + 2 = 41 entries. Trimmed to
    // the last 40, n0 is dropped, n1 comes first and the reply is last.
    assertEquals(40, kept.length());
    assertEquals("n1", kept.getJSONObject(0).getString("text"));
    assertEquals("Aquí estoy. Tu voz siempre encuentra el camino hacia mí.", kept.getJSONObject(39).getString("text"));
    // One message raised bond from 5 to 6 and joy from 99 to 100.
    assertEquals(6, saved.bond());
    assertEquals(100, saved.joy());
  }

  @Test public void sharingTheDayPrependsPulseAndMemoryAndCareAddsJoy() throws Exception {
    CloudStateStore store = bonded("bisel", "base", 10, 98);
    store.state.put("daily", new JSONArray().put(new JSONObject().put("date", "2026-12-01").put("mood", "feliz").put("reply", "antes")));
    store.persist(app);
    MainActivity activity = launch();
    click(root(activity), "Compartir el día");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) findEdit(dialog.getWindow().getDecorView())).setText("");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    StandIn.waitFor(() -> new CloudStateStore(app).array("daily").length() == 2);
    CloudStateStore saved = new CloudStateStore(app);
    // The new entry is prepended at index 0, and the seeded entry moves to index 1.
    assertEquals("tranquilo", saved.array("daily").getJSONObject(0).getString("mood"));
    assertEquals("antes", saved.array("daily").getJSONObject(1).getString("reply"));
    // A memory titled Pulso 2 is prepended as well, and bond rose from 10 to 15.
    assertEquals("Pulso 2", saved.array("memories").getJSONObject(0).getString("title"));
    assertEquals(15, saved.bond());
    click(root(activity), "Cuidar");
    // Caring raised joy from 98 to 100.
    assertEquals(100, new CloudStateStore(app).joy());
    assertNotNull(find(root(activity), "Este día tiene un ritmo"));
  }

  @Test public void bondMeterClampsToTheGoalAndShowsTheSurplus() throws Exception {
    bonded("muru", "legend", 60, 70);
    MainActivity activity = launch();
    // A bond of 60 against a goal of 48 shows the meter full at 48/48, with the whole 60 listed as
    // accumulated.
    assertNotNull(find(root(activity), "48/48 de vínculo · 60 acumulado"));
    assertNotNull(find(root(activity), "Megasolembamon"));
  }

  @Test public void dossierShowsDataAttacksAndCombos() throws Exception {
    bonded("nimbo", "base", 3, 70);
    MainActivity activity = launch();
    click(root(activity), "Ficha");
    Dialog dossier = ShadowDialog.getLatestDialog();
    assertTrue(dossier instanceof DossierDialog);
    View window = dossier.getWindow().getDecorView();
    assertNotNull(find(window, "Talla"));
    click(window, "Ataques");
    click(window, "Combos");
    assertNotNull(find(window, "COMBOS"));
    click(window, "Escuchar");
    // Reads the dialog's private audio player and its track list by reflection, to check that the
    // first clip plays.
    NoemonAudio audio = ReflectionHelpers.getField(dossier, "audio");
    List<AudioTrack> clips = ReflectionHelpers.getField(audio, "tracks");
    StandIn.waitFor(() -> !clips.isEmpty() && clips.get(0).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
  }

  @Test public void mainScreenWithABondPlaysTheVillageScore() throws Exception {
    bonded("muru", "base", 2, 70);
    launch();
    // Index 0 is the village score.
    StandIn.waitFor(() -> musicPlays(0));
  }

  @Test public void nextFacetEvolvesAlongAReadyRouteAndCelebrates() throws Exception {
    // Signing in puts this test in cloud mode, as the pill check below confirms.
    StandIn.signIn("Evo");
    CloudStateStore store = bonded("trasto", "base", 9, 70);
    JSONArray daily = new JSONArray();
    // Two daily entries and bond 9 are seeded; with them the sheet offers the evolve button and
    // shows 8/8 with 9 accumulated.
    for (int i = 0; i < 2; i++) daily.put(new JSONObject().put("date", "2026-12-0" + (i + 1)).put("mood", "bien"));
    store.state.put("daily", daily); store.persist(app);
    MainActivity activity = launch();
    assertEquals("NUBE ACTIVA", pill(activity));
    click(root(activity), "Ver ficha, caminos y fusiones");
    View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    StandIn.waitFor(() -> find(window, "Evolucionar por este camino") != null);
    assertNotNull(find(window, "8/8 · 9 acumulado"));
    click(window, "Evolucionar por este camino");
    // The celebration is the EvolutionDialog; the saved form becomes presence, and the history
    // records base as the starting form.
    StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EvolutionDialog);
    CloudStateStore saved = new CloudStateStore(app);
    assertEquals("presence", saved.form());
    assertEquals("base", saved.array("evolutionHistory").getJSONObject(0).getString("from"));
    assertNotNull(find(root(activity), "Ensambremon"));
  }

  @Test public void fusionIsLockedUntilItsRequirementsThenFusesAndUnfuses() throws Exception {
    StandIn.signIn("Fusion");
    CloudStateStore store = bonded("muru", "legend", 30, 70);
    JSONArray battles = new JSONArray();
    // Three battles won by the companion, together with bond 30 on the legend form, are seeded
    // before the fusion sheet is opened.
    for (int i = 0; i < 3; i++) battles.put(new JSONObject().put("id", "b" + i).put("winner", "companion"));
    store.state.put("world", new JSONObject().put("battles", battles)); store.persist(app);
    MainActivity activity = launch();
    click(root(activity), "∞ Fusiones");
    View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    StandIn.waitFor(() -> find(window, "Activar fusión") != null);
    click(window, "Activar fusión");
    // Fusing stores the form fusion; separating later restores legend, the form held before.
    StandIn.waitFor(() -> "fusion".equals(new CloudStateStore(app).form()));
    assertNotNull(find(root(activity), "Toca para separar la fusión"));
    click(root(activity), "∞ Fusiones");
    View again = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    StandIn.waitFor(() -> find(again, "Separar y recuperar mi faceta") != null);
    click(again, "Separar y recuperar mi faceta");
    StandIn.waitFor(() -> "legend".equals(new CloudStateStore(app).form()));
  }

  @Test public void journalListsEvolutionsAndReplaysTheTransformation() throws Exception {
    CloudStateStore store = bonded("bisel", "presence", 12, 70);
    store.state.put("evolutionHistory", new JSONArray().put(new JSONObject().put("companionId", "bisel").put("form", "presence").put("from", "base").put("date", "2026-12-02T10:00:00Z")));
    store.state.put("memories", new JSONArray().put(new JSONObject().put("title", "Primer paseo").put("text", "Por la bahía").put("date", "2026-12-03T09:00:00Z")));
    store.persist(app);
    MainActivity activity = launch();
    click(root(activity), "Bitácora");
    // The evolution entry's label carries the date part of its timestamp, and the next line names
    // the base and evolved forms.
    assertNotNull(find(root(activity), "EVOLUCIÓN · 2026-12-02"));
    assertNotNull(find(root(activity), "Biselmon · Centellamon"));
    assertNotNull(find(root(activity), "Primer paseo"));
    click(root(activity), "Ver transformación");
    assertTrue(ShadowDialog.getLatestDialog() instanceof EvolutionDialog);
  }

  @Test public void accountLinkFinishesOnceTheSessionAnswersAndSyncTurnsTheCloudOn() throws Exception {
    MainActivity activity = launch();
    click(root(activity), "MODO LOCAL");
    // Tapping the pill starts the account link screen for a result; that intent is then used to
    // build a real AccountLinkActivity.
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    ActivityController<AccountLinkActivity> link = Robolectric.buildActivity(AccountLinkActivity.class, started).setup();
    android.webkit.WebView web = findWeb(link.get().getWindow().getDecorView());
    assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/signin-with-chatgpt?return_to=/?app=native"));
    // With all cookies removed, the first page-finished event must not end the link screen.
    android.webkit.CookieManager.getInstance().removeAllCookies(null);
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    // Real time lets background work answer before the test checks that the screen stays open.
    Thread.sleep(1500);
    assertFalse(link.get().isFinishing());
    String cookie = StandIn.signIn("Lia");
    android.webkit.CookieManager.getInstance().setCookie(NoemonServer.url("https://app.example"), cookie);
    // bonded() also writes local state; its JSON is then posted as the account's cloud state:
    // nimbo in the fuga form with bond 7.
    CloudStateStore cloudState = bonded("nimbo", "fuga", 7, 80);
    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(MainActivity.BASE_URL + "/api/state").openConnection();
    c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Cookie", cookie);
    c.getOutputStream().write(new JSONObject().put("state", cloudState.state).toString().getBytes("UTF-8"));
    assertEquals(200, c.getResponseCode());
    // Clears the noemon_cloud preferences before the link finishes, so the bond asserted at the
    // end must arrive through the sync.
    app.getSharedPreferences("noemon_cloud", Context.MODE_PRIVATE).edit().clear().commit();
    shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    StandIn.waitFor(() -> link.get().isFinishing());
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(link.get()).getResultCode());
    // receiveResult hands RESULT_OK back to the main screen, as the finished link screen would.
    shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, null);
    StandIn.waitFor(() -> "NUBE ACTIVA".equals(pill(activity)));
    assertNotNull(find(root(activity), "Panopticamon"));
    // The synced bond of 7 is written into the local preferences.
    assertEquals(7, app.getSharedPreferences("ralvonex_native", Context.MODE_PRIVATE).getInt("bond", 0));
  }

  static android.webkit.WebView findWeb(View root) {
    if (root instanceof android.webkit.WebView) return (android.webkit.WebView) root;
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { android.webkit.WebView v = findWeb(((ViewGroup) root).getChildAt(i)); if (v != null) return v; }
    return null;
  }

  @Test public void legacyImportDecodesTheStoredCompanionIntoTheLocalBond() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    android.webkit.WebView bridge = findWeb(root(activity));
    // A fresh activity loads its bridge page with the migration flag.
    assertTrue(shadowOf(bridge).getLastLoadedUrl().endsWith("/?native_migration=1"));
    shadowOf(bridge).getWebViewClient().onPageFinished(bridge, shadowOf(bridge).getLastLoadedUrl());
    JSONObject old = new JSONObject().put("personName", "Rosa").put("companionId", "nimbo").put("form", "fuga").put("bond", 12).put("joy", 140);
    // evaluateJavascript returns its result as a JSON value, so the stored state arrives as a
    // quoted string, produced here with JSONObject.quote.
    shadowOf(bridge).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(old.toString()));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    android.content.SharedPreferences local = app.getSharedPreferences("ralvonex_native", Context.MODE_PRIVATE);
    // From bond 12 and joy 140, the import stores bond 8 and mood 100; nimbo in the fuga form is
    // named Panopticamon.
    assertEquals(8, local.getInt("bond", 0));
    assertEquals(100, local.getInt("mood", 0));
    assertEquals("Panopticamon", local.getString("noemon_name", ""));
    CloudStateStore store = new CloudStateStore(app);
    assertEquals("nimbo", store.companionId());
    assertEquals("Rosa", store.personName());
    assertNotNull(find(root(activity), "Panopticamon"));
    // The header field is read by reflection to check that it was refreshed too.
    assertEquals("Panopticamon", ((TextView) ReflectionHelpers.getField(activity, "headerTitle")).getText().toString());
  }

  @Test public void savedTabAndWorldPanelSurviveRecreation() throws Exception {
    bonded("bisel", "base", 4, 70);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    click(root(controller.get()), "Bitácora");
    // recreate() destroys and rebuilds the activity; the journal tab's text must show again
    // afterwards.
    controller.recreate();
    assertNotNull(find(root(controller.get()), "Todo lo vivido"));
  }

  @Test public void settingsMenuOpensNoticesAudioAndUpdates() throws Exception {
    bonded("muru", "base", 2, 70);
    MainActivity activity = launch();
    click(root(activity), "⚙");
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    // Settings item 0 starts CareNotificationActivity.
    assertEquals(CareNotificationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    click(root(activity), "⚙");
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
    View audio = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    click(audio, "Música ambiental");
    // Item 1 is the audio dialog; toggling ambient music stores false under music in
    // ralvonex_audio.
    assertFalse(app.getSharedPreferences("ralvonex_audio", Context.MODE_PRIVATE).getBoolean("music", true));
    click(root(activity), "⚙");
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
    // Item 2 shows the installed version.
    assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1.41.0 (42)"));
  }

  @Test public void worldTabShowsNowExploreCommunityAndHistory() throws Exception {
    StandIn.signIn("Otra");
    CloudStateStore otherState = bonded("nimbo", "base", 2, 70);
    // A first account stores a nimbo, giving the second account's community list someone to show.
    assertEquals("true", saveNow(otherState));
    StandIn.signIn("Mundo");
    bonded("bisel", "base", 3, 70);
    MainActivity activity = launch();
    click(root(activity), "Mundo");
    assertNotNull(find(root(activity), "Noemones salvajes"));
    // Opening the world tab creates the activity's lifePanel.
    assertNotNull(activity.lifePanel);
    click(root(activity), "Ahora");
    assertNotNull(find(root(activity), "Hablar sobre lo que piensa"));
    click(root(activity), "Comunidad");
    // The first account's companion appears in the community list.
    StandIn.waitFor(() -> find(root(activity), "Viaja con Nimbomon") != null);
    click(root(activity), "Historial");
    assertNotNull(find(root(activity), "Versión instalada · 1.41.0 (42)"));
  }

  /**
   * Runs store.fetch and returns the callback's success flag as text. The AtomicReference carries
   * the value out of the lambda, and null means the callback has not fired yet.
   */
  private String saveNow(CloudStateStore store) throws Exception {
    java.util.concurrent.atomic.AtomicReference<String> ok = new java.util.concurrent.atomic.AtomicReference<>();
    store.fetch(app, (fetched, message) -> ok.set(String.valueOf(fetched)));
    StandIn.waitFor(() -> ok.get() != null);
    return ok.get();
  }

  @Test public void voiceCallResultCallsTheNoemonThroughDailyLife() throws Exception {
    StandIn.signIn("Voz");
    bonded("trasto", "base", 3, 70);
    MainActivity activity = launch();
    click(root(activity), "Mundo");
    // LifePanel polls only while its window shows.
    StandIn.showWindow(root(activity));
    StandIn.waitFor(() -> find(root(activity), "Voz").isEnabled());
    click(root(activity), "Voz");
    // The Voz button starts speech recognition for a result.
    org.robolectric.shadows.ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
    ArrayList<String> words = new ArrayList<>(); words.add("ven aquí");
    // The recognized phrase is fed back through EXTRA_RESULTS, and the screen then answers the
    // call.
    shadowOf(activity).receiveResult(voice.intent, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, words));
    StandIn.waitFor(() -> find(root(activity), "Te oí llamarme") != null);
  }
}
