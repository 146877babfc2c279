/*
 * Hosts the app's main screen, built entirely in code: a header with the companion name and a
 * cloud-status pill, a content frame, and a bottom bar of five tabs. Each tab switch clears the
 * frame and rebuilds that screen from the CloudStateStore. Chat, daily-entry and care actions edit
 * the store's JSON, call save, then redraw the same screen. onCreate restores the tab, arena
 * opponent, world panel, map region and any open dialog from the saved-instance bundle after the
 * shell exists. Sync, account linking and battle results come back through syncFromCloud and
 * onActivityResult, which refresh the header and the selected tab.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Server root used by loadTrainers for the trainers request and as the key for reading the
   * WebView session cookie. It is resolved once, when the class loads, through NoemonServer.url.
   */
  static final String BASE_URL = NoemonServer.url("https://ralvonex-companero.example");
  /**
   * Any result from the account screen, whatever its result code, starts an announced sync in
   * onActivityResult.
   */
  private static final int ACCOUNT_REQUEST = 77;
  /**
   * Shared by the battle screen and the Elegidos community screen. An OK result reloads the store
   * and opens the battle history tab.
   */
  private static final int BATTLE_REQUEST = 78;
  private static final int LOCATION_REQUEST = 40;
  /**
   * Palette used by every builder helper. card() treats a color value of 0 as "no background", so
   * none of these constants can be 0.
   */
  private static final int BG = Color.rgb(4, 16, 29), PANEL = Color.rgb(12, 35, 52), PANEL_2 = Color.rgb(18, 48, 65), TEXT = Color.rgb(242, 248, 255), MUTED = Color.rgb(159, 179, 199), MINT = Color.rgb(120, 243, 209), CYAN = Color.rgb(96, 200, 255), GOLD = Color.rgb(244, 197, 92), CORAL = Color.rgb(255, 155, 142);
  /**
   * Index-aligned with icons. The index is the tab number selectTab dispatches on: 0 bond, 1 chat,
   * 2 battles, 3 journal, and any other value world.
   */
  private final String[] titles = {"Vínculo", "Hablar", "Batallas", "Bitácora", "Mundo"};
  private final String[] icons = {"⌂", "◌", "⚔", "≋", "✧"};
  /**
   * Source of all companion data shown on screen. It is replaced with a fresh instance after an OK
   * battle result.
   */
  private CloudStateStore cloud;
  /**
   * Created on the first onResume and reused after that. It is paused in onPause and closed in
   * onDestroy.
   */
  private ChallengeInbox challengeInbox;
  /**
   * Private preferences holding the bond flag, names, bond and mood mirrors, the arena opponent
   * and the world pause flag.
   */
  private SharedPreferences local;
  /**
   * Every screen builder removes all children of this frame before adding its own, so only one
   * tab's views exist at a time.
   */
  private FrameLayout content;
  private LinearLayout nav;
  private TextView headerTitle, cloudPill;
  private int currentTab;
  /**
   * Chooses what the battles tab shows: the history list when true, the arena lobby when false.
   */
  private boolean battleHistorySelected;
  private String mapRegion;
  /**
   * Package-visible. When a voice-recognition result arrives, onActivityResult calls act("call",
   * null) on it if it is set.
   */
  LifePanel lifePanel;
  /**
   * The store loads its local fallback before buildShell, because the header reads hasState,
   * companionName and isConnected. Saved fields are restored after the shell exists but before
   * selectTab, so the first screen already uses them.
   */
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    local = getSharedPreferences("ralvonex_native", MODE_PRIVATE);
    cloud = new CloudStateStore(this);
    cloud.useLocalFallback(this);
    buildShell();
    ImmersiveMode.apply(this);
    battleHistorySelected = saved != null && saved.getBoolean("battle_history", false);
    mapRegion = saved == null ? null : saved.getString("map_region");
    worldPanel = saved == null ? 1 : saved.getInt("world_panel", 1);
    // On a fresh start the pause flag and the opponent come from preferences. After recreation
    // they come from the bundle, which holds the in-session values.
    worldPaused = saved == null ? local.getBoolean("world_paused", false) : saved.getBoolean("world_paused", false);
    battleOpponent = saved == null ? local.getString("arena_opponent", "marea") : saved.getString("arena_opponent", "marea");
    // A stored opponent id that the resident catalog no longer resolves is replaced before the
    // lobby ever receives it.
    if (ResidentCatalog.find(this, battleOpponent) == null) battleOpponent = "marea";
    // The first render uses whatever the store holds locally. The sync started below re-renders
    // through rerender when it finishes.
    selectTab(saved == null ? 0 : saved.getInt("current_tab", 0));
    AppUpdates.check(this, false);
    // Passing false means the sync's result message is not shown as a toast at startup.
    syncFromCloud(false);
    // The legacy import runs only when there is neither cloud state nor a local bond. Its callback
    // reloads the local fallback and then re-renders the header and the selected tab, or opens
    // bonding. The returned cancel action is kept for onDestroy.
    if (!cloud.hasState() && !local.getBoolean("bond_created", false)) cancelLegacyMigration = LegacyMigration.run(this, local, () -> {
      cloud.useLocalFallback(this);
      if (cloud.hasState()) rerender(); else showBonding();
    });
    // Reopened only when it can succeed. A null resident means the own companion, which needs
    // cloud state, the same guard showDossier applies. The call is posted so it runs after
    // onCreate has returned and the content view is in place.
    if (saved != null && saved.getBoolean("dossier_open", false) && (cloud.hasState() || saved.getString("dossier_resident") != null)) content.post(() -> {
      showDossier(saved.getString("dossier_resident"));
      // showDossier may return without creating a dialog, so the saved tab is applied only if one
      // now exists.
      if (dossierDialog != null) dossierDialog.selectTab(saved.getInt("dossier_tab", 0));
    });
    // The open battle record was saved as its JSON text plus the shared flag. If parsing fails,
    // the detail dialog is simply not restored.
    if (saved != null && saved.containsKey("battle_detail")) try {
      BattleHistoryDialog.Record restored = new BattleHistoryDialog.Record(new JSONObject(saved.getString("battle_detail")), saved.getBoolean("battle_detail_shared"));
      content.post(() -> openBattleRecord(restored));
    } catch (Exception ignored) {}
    // Reopens the map encounter for the saved resident id; openMapEncounter repeats its own
    // existence checks.
    if (saved != null && saved.containsKey("map_encounter")) content.post(() -> openMapEncounter(saved.getString("map_encounter")));
  }
  /**
   * Only dialogs that are currently showing are recorded. For the dossier this means its selected
   * tab and resident id, which can be null when the own companion was open.
   */
  @Override protected void onSaveInstanceState(android.os.Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("current_tab", currentTab);
    outState.putBoolean("battle_history", battleHistorySelected);
    outState.putString("map_region", mapRegion);
    outState.putInt("world_panel", worldPanel);
    outState.putBoolean("world_paused", worldPaused);
    outState.putString("arena_opponent", battleOpponent);
    if (mapEncounterDialog != null && mapEncounterDialog.isShowing()) outState.putString("map_encounter", mapEncounterDialog.residentId);
    if (battleHistoryDialog != null && battleHistoryDialog.isShowing()) {
      outState.putString("battle_detail", battleHistoryDialog.record.data.toString());
      outState.putBoolean("battle_detail_shared", battleHistoryDialog.record.shared);
    }
    if (dossierDialog != null && dossierDialog.isShowing()) {
      outState.putBoolean("dossier_open", true);
      outState.putInt("dossier_tab", dossierDialog.selectedTab());
      outState.putString("dossier_resident", dossierDialog.residentId());
    }
  }
  /**
   * The world map is told it is in the foreground only if the world tab has already handed over
   * its view through the map callback.
   */
  @Override protected void onResume() {
    super.onResume();
    ImmersiveMode.apply(this);
    AppUpdates.resumePending(this);
    CareNotifications.foreground(this);
    if (challengeInbox == null) challengeInbox = new ChallengeInbox(this);
    challengeInbox.resume();
    if (worldMap != null) worldMap.setForeground(true);
  }
  /**
   * Mirrors onResume: the inbox pauses and the world map leaves the foreground before the
   * superclass call.
   */
  @Override protected void onPause() {
    if (challengeInbox != null) challengeInbox.pause();
    if (worldMap != null) worldMap.setForeground(false);
    super.onPause();
  }
  /**
   * Open dialogs are dismissed so none outlives the activity window. The cancel action returned by
   * LegacyMigration.run is invoked so its callback does not redraw a destroyed activity.
   */
  @Override protected void onDestroy() {
    if (challengeInbox != null) challengeInbox.close();
    if (dossierDialog != null) dossierDialog.dismiss();
    if (evolutionDialog != null) evolutionDialog.dismiss();
    if (battleHistoryDialog != null) battleHistoryDialog.dismiss();
    if (mapEncounterDialog != null) mapEncounterDialog.dismiss();
    if (cancelLegacyMigration != null) cancelLegacyMigration.run();
    super.onDestroy();
  }
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) ImmersiveMode.apply(this);
  }
  private Runnable cancelLegacyMigration;
  @Override protected void onActivityResult(int request, int resultCode, Intent data) {
    super.onActivityResult(request, resultCode, data);
    // Request 79 is the voice call started by callNoemonByVoice. Any non-empty result list
    // triggers the call action; the recognized words themselves are not compared with anything.
    if (request == 79 && resultCode == RESULT_OK && data != null && lifePanel != null) {
      ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      if (words != null && !words.isEmpty()) lifePanel.act("call", null);
    }
    if (request == ACCOUNT_REQUEST) syncFromCloud(true);
    if (request == BATTLE_REQUEST && resultCode == RESULT_OK) {
      // A freshly constructed store replaces the old one before the history tab is drawn.
      // Selecting tab 2 with the flag set shows the history list rather than the lobby.
      cloud = new CloudStateStore(this);
      battleHistorySelected = true;
      selectTab(2);
    }
  }
  /**
   * Storing the new intent makes later getIntent calls see it. The nav check skips the tab switch
   * if the shell has not been built.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (nav != null) selectTab(0);
  }
  /**
   * The vertical root holds a 64dp header bar, the content frame with weight 1, and a 66dp
   * navigation bar. The header title falls back to "NOEMON" when the store has no state.
   */
  private void buildShell() {
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
    LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(18), dp(10), dp(14), dp(8));
    LinearLayout titleBox = new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL);
    titleBox.addView(text("VÍNCULO ACTIVO", 10, MINT, Typeface.BOLD));
    headerTitle = text(cloud.hasState() ? cloud.companionName() : "NOEMON", 20, TEXT, Typeface.BOLD); titleBox.addView(headerTitle);
    bar.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
    cloudPill = text(cloud.isConnected() ? "NUBE ACTIVA" : "MODO LOCAL", 10, cloud.isConnected() ? MINT : GOLD, Typeface.BOLD);
    cloudPill.setGravity(Gravity.CENTER); cloudPill.setPadding(dp(10), dp(7), dp(10), dp(7)); cloudPill.setBackground(round(Color.rgb(9, 44, 55), 18)); cloudPill.setOnClickListener(v -> openAccount());
    bar.addView(cloudPill);
    // Menu item 0 opens care notifications, 1 opens audio settings, and any other index opens the
    // update screen.
    Button settings = new Button(this); settings.setText("⚙"); settings.setTextSize(23); settings.setTextColor(MINT); settings.setBackgroundColor(Color.TRANSPARENT); settings.setContentDescription("Aplicación y actualizaciones"); settings.setPadding(0, 0, 0, 0); settings.setOnClickListener(v -> new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog_Alert)).setTitle("Aplicación y ajustes").setItems(new String[] {"Avisos de mi Noemon", "Audio", "Versión y actualizaciones"}, (d, which) -> {
      if (which == 0) startActivity(new Intent(this, CareNotificationActivity.class));
      else if (which == 1) AudioSettings.show(this);
      else AppUpdates.show(this);
    }).setNegativeButton("Cerrar", null).show());
    bar.addView(settings, new LinearLayout.LayoutParams(dp(42), dp(44)));
    root.addView(bar, new LinearLayout.LayoutParams(-1, dp(64)));
    // A height of 0 with weight 1 lets the content frame take all the vertical space between the
    // header and the nav bar.
    content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    nav = new LinearLayout(this); nav.setGravity(Gravity.CENTER); nav.setPadding(dp(6), dp(5), dp(6), dp(7)); nav.setBackgroundColor(Color.rgb(3, 18, 31));
    // Each nav label has two lines: the icon, enlarged to 23sp by a span covering only the icon
    // characters, and the title at 10sp. The loop copies i into the final local tab so each click
    // lambda keeps its own index.
    for (int i = 0; i < titles.length; i++) { final int tab = i; Button item = new Button(this); item.setAllCaps(false); SpannableString label = new SpannableString(icons[i] + "\n" + titles[i]); label.setSpan(new AbsoluteSizeSpan(23, true), 0, icons[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); item.setText(label); item.setTextSize(10); item.setTextColor(MUTED); item.setGravity(Gravity.CENTER); item.setPadding(0, 0, 0, 0); item.setBackgroundColor(Color.TRANSPARENT); item.setOnClickListener(v -> selectTab(tab)); nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1)); }
    root.addView(nav, new LinearLayout.LayoutParams(-1, dp(66)));
    setContentView(root);
  }
  /**
   * Highlights the nav button whose index equals the value. A value outside 0..4 highlights
   * nothing but still renders the world screen through the final else branch.
   */
  private void selectTab(int value) { currentTab = value; for (int i = 0; i < nav.getChildCount(); i++) { Button item = (Button) nav.getChildAt(i); item.setTextColor(i == value ? MINT : MUTED); item.setBackground(i == value ? round(Color.rgb(11, 43, 56), 17) : null); }
    if (value == 0) showBond(); else if (value == 1) showChat(); else if (value == 2) showBattles(); else if (value == 3) showJournal(); else showWorld(); }
  /**
   * Refreshes the header and cloud pill from the store, then rebuilds the current tab so it
   * reflects new state.
   */
  private void rerender() { headerTitle.setText(cloud.hasState() ? cloud.companionName() : "NOEMON"); cloudPill.setText(cloud.isConnected() ? "NUBE ACTIVA" : "MODO LOCAL"); cloudPill.setTextColor(cloud.isConnected() ? MINT : GOLD); selectTab(currentTab); }
  /**
   * Clears the frame and returns a padded vertical page inside a fill-viewport scroll view. Every
   * tab except world builds into this page.
   */
  private LinearLayout screen() { content.removeAllViews(); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(14), dp(5), dp(14), dp(18)); scroll.addView(page, new FrameLayout.LayoutParams(-1, -2)); content.addView(scroll, new FrameLayout.LayoutParams(-1, -1)); return page; }
  private void showBond() {
    LinearLayout p = screen();
    // With no companion state, the bond tab shows only a prompt card offering account login or a
    // locally created bond, and stops there.
    if (!cloud.hasState()) { LinearLayout empty = card(p, PANEL, 22); empty.addView(text("Tu vínculo todavía no está en este teléfono", 24, TEXT, Typeface.BOLD)); empty.addView(text("Conecta la misma cuenta de la web para recuperar a tu Noemon y todo su historial.", 16, MUTED, Typeface.NORMAL)); empty.addView(action("Ingresar con mi cuenta", MINT, Color.rgb(3, 25, 31), v -> openAccount()), match()); empty.addView(action("Crear vínculo local", PANEL_2, TEXT, v -> showBonding()), match()); return; }
    LinearLayout stage = card(p, Color.rgb(7, 31, 45), 0); stage.addView(new NoemonPortraitView(this, cloud.companionId(), cloud.form()), new LinearLayout.LayoutParams(-1, dp(310)));
    // The caption depends on the art available: evolved-form art first, then expansion species
    // art, and otherwise the rotate-and-tap hint.
    TextView turn = text(EvolutionArt.has(cloud.companionId(), cloud.form()) ? "Ilustración de tu faceta evolucionada" : ExpansionCatalog.find(cloud.companionId()) != null ? "Ilustración de especie · las facetas tienen su propia aura" : "↻  Desliza para girar · toca para cambiar vista", 12, MUTED, Typeface.BOLD);
    turn.setGravity(Gravity.CENTER); turn.setPadding(dp(8), 0, dp(8), dp(13)); stage.addView(turn);
    LinearLayout identity = new LinearLayout(this); identity.setGravity(Gravity.BOTTOM); identity.setPadding(dp(18), 0, dp(18), dp(17));
    LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
    labels.addView(text(formTier(), 10, MINT, Typeface.BOLD)); labels.addView(text(cloud.companionName(), 29, TEXT, Typeface.BOLD)); identity.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    Button dossier = action("Ficha", Color.rgb(21, 55, 68), TEXT, v -> showDossier()); identity.addView(dossier, new LinearLayout.LayoutParams(dp(82), dp(46))); stage.addView(identity);
    LinearLayout speech = card(p, Color.rgb(12, 40, 57), 18); speech.addView(text("“", 26, CORAL, Typeface.BOLD)); speech.addView(text(currentThought(), 16, TEXT, Typeface.NORMAL));
    LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.VERTICAL); LinearLayout one = row(); one.addView(quickButton("◌", "Hablar", v -> selectTab(1)), weight()); one.addView(quickButton("✦", "Compartir el día", v -> showDailyDialog()), weightMargin());
    LinearLayout two = row(); two.addView(quickButton("♡", "Cuidar", v -> nurture()), weight()); two.addView(quickButton("⌘", "Archivo Noemon", v -> showDossier()), weightMargin()); actions.addView(one); actions.addView(two); p.addView(actions, marginBottom(12));
    p.addView(NoemonUi.button(this, "♡ Avisos de mi Noemon", () -> startActivity(new Intent(this, CareNotificationActivity.class))), marginBottom(12));
    LinearLayout evo = card(p, PANEL, 18); evo.addView(text("PRÓXIMA FACETA", 10, MINT, Typeface.BOLD)); evo.addView(text(cloud.nextFormName(), 23, TEXT, Typeface.BOLD));
    // The meter is bond * 100 / goal, capped at 100. With bond 45 and goal 60 it shows 75; with
    // bond 90 it computes 150 and shows 100.
    int nextGoal = AdvancedForms.goal(cloud.nextForm()); addMeter(evo, "", Math.min(100, cloud.bond() * 100 / nextGoal), evolutionColor());
    // The last form is "ultra", or "legend" for a companion with no advanced lineage. The fusion
    // form gets its own message instead of progress numbers.
    JSONArray daily = cloud.array("daily"); boolean finalReached = "ultra".equals(cloud.form()) || ("legend".equals(cloud.form()) && AdvancedForms.lineage(cloud.companionId()) == null);
    // Progress text caps the shown bond at the goal and adds the surplus as an accumulated total.
    // With bond 130 and goal 100 it reads "100/100 de vínculo · 130 acumulado", followed by the
    // count of daily entries against the days the next form needs.
    evo.addView(text("fusion".equals(cloud.form()) ? "Toca para separar la fusión. Tu faceta original está guardada." : finalReached ? "Última faceta alcanzada" : Math.min(cloud.bond(), nextGoal) + "/" + nextGoal + " de vínculo" + (cloud.bond() > nextGoal ? " · " + cloud.bond() + " acumulado" : "") + "\n" + length(daily) + "/" + AdvancedForms.days(cloud.nextForm()) + " días compartidos, o completa otro camino", 14, MUTED, Typeface.NORMAL));
    evo.addView(text("Ver ficha, caminos y fusiones", 14, MINT, Typeface.BOLD)); evo.setContentDescription("Ver siguiente evolución y sus requisitos"); evo.setFocusable(true);
    // Opens the dossier focused on the next form and passes rerender as the callback. If
    // construction or show fails, the failure becomes a toast.
    evo.setOnClickListener(v -> { try { dossierDialog = new DossierDialog(this, cloud, cloud.nextForm(), this::rerender); dossierDialog.show(); } catch (Exception ignored) { Toast.makeText(this, "No se pudo abrir la ficha.", Toast.LENGTH_LONG).show(); } });
    // The fusion entry point appears only for companions that have an advanced lineage.
    if (AdvancedForms.lineage(cloud.companionId()) != null) p.addView(NoemonUi.button(this, "∞ Fusiones · descubrir nuevas formas", () -> { try { dossierDialog = new DossierDialog(this, cloud, "fusion", this::rerender); dossierDialog.show(); } catch (Exception ignored) { Toast.makeText(this, "No se pudo abrir la ficha.", Toast.LENGTH_LONG).show(); } }), marginBottom(12));
    // Shows entry 0 of memories. showDailyDialog prepends new memories, so this is the most recent
    // one it added.
    LinearLayout memories = card(p, 0, 4); memories.addView(sectionTitle("Último recuerdo")); JSONObject m = first(cloud.array("memories")); memories.addView(text(m == null ? "Todavía están escribiendo su primera historia." : m.optString("date", "") + " · " + m.optString("text", m.optString("title", "")), 14, MUTED, Typeface.NORMAL));
  }
  private void showChat() {
    LinearLayout p = screen(); LinearLayout header = card(p, PANEL, 18); header.addView(text("CONVERSACIÓN", 10, MINT, Typeface.BOLD)); header.addView(text("Habla con " + cloud.companionName(), 24, TEXT, Typeface.BOLD)); header.addView(text("La conversación se sincroniza con la web cuando tu cuenta está conectada.", 14, MUTED, Typeface.NORMAL));
    // Renders every stored entry. Role "person" is aligned right and all other roles left.
    // sendChat keeps at most 40 entries, so this log stays bounded.
    LinearLayout log = card(p, Color.rgb(6, 27, 42), 14); JSONArray chat = cloud.array("chat"); if (length(chat) == 0) log.addView(text("Todavía no hay mensajes guardados.", 15, MUTED, Typeface.NORMAL)); else for (int i = 0; i < chat.length(); i++) { JSONObject item = chat.optJSONObject(i); if (item == null) continue; boolean person = "person".equals(item.optString("role")); log.addView(messageBubble(item.optString("text"), item.optString("at"), person)); }
    EditText input = new EditText(this); input.setHint("Cuéntale algo..."); input.setTextColor(TEXT); input.setHintTextColor(MUTED); input.setTextSize(16); input.setSingleLine(false); input.setMaxLines(4); input.setPadding(dp(15), dp(11), dp(15), dp(11)); input.setBackground(round(PANEL_2, 16)); p.addView(input, marginBottom(8));
    p.addView(action("Enviar a " + cloud.companionName(), MINT, Color.rgb(3, 25, 31), v -> sendChat(input)), new LinearLayout.LayoutParams(-1, dp(52)));
  }
  /**
   * Also kept in preferences under "arena_opponent" and in the saved bundle, so the lobby reopens
   * on the same opponent.
   */
  private String battleOpponent;
  private void showBattles() {
    LinearLayout p = screen();
    // The lobby callbacks write the chosen opponent to preferences before redrawing or launching a
    // battle, so the choice survives a restart.
    if (!battleHistorySelected) {
      p.addView(new BattleLobby(this, cloud, battleOpponent, new BattleLobby.Actions() {
        @Override public void select(String id) { battleOpponent = id; local.edit().putString("arena_opponent", id).apply(); showBattles(); }
        // Without companion state the fight request is ignored. The battle screen receives the
        // opponent id and reports back under BATTLE_REQUEST.
        @Override public void fight(String id) { if (!cloud.hasState()) return; battleOpponent = id; local.edit().putString("arena_opponent", id).apply(); startActivityForResult(new Intent(MainActivity.this, BattleActivity.class).putExtra("opponent_id", id), BATTLE_REQUEST); }
        @Override public void dossier(String id) { showDossier(id); }
        @Override public void history() { battleHistorySelected = true; showBattles(); }
        @Override public void community() { startActivityForResult(new Intent(MainActivity.this, ElegidosActivity.class), BATTLE_REQUEST); }
      })); return;
    }
    p.addView(sectionTitle("Batallas"));
    p.addView(action("Elegidos · Desafíos e invitaciones", PANEL_2, MINT, v -> startActivityForResult(new Intent(MainActivity.this, ElegidosActivity.class), BATTLE_REQUEST)), match());
    // This branch runs only when the history flag is set, so Historial is drawn highlighted.
    // Pressing Arena clears the flag and redraws the lobby.
    LinearLayout modes = row(); Button fight = action("Arena", battleHistorySelected ? PANEL : MINT, battleHistorySelected ? TEXT : BG, v -> { battleHistorySelected = false; showBattles(); }); Button past = action("Historial", battleHistorySelected ? MINT : PANEL, battleHistorySelected ? BG : TEXT, v -> { battleHistorySelected = true; showBattles(); }); fight.setSelected(!battleHistorySelected); past.setSelected(battleHistorySelected); modes.addView(fight, weight()); modes.addView(past, weightMargin()); p.addView(modes);
    LinearLayout history = card(p, PANEL, 18); history.addView(sectionTitle("Batallas anteriores")); java.util.List<BattleHistoryDialog.Record> records = BattleHistoryDialog.records(cloud);
    // Each record becomes a left-aligned button showing result, opponent and date. It opens the
    // detail dialog, which openBattleRecord allows one at a time.
    if (records.isEmpty()) history.addView(text("Todavía no hay combates registrados.", 15, MUTED, Typeface.NORMAL)); for (BattleHistoryDialog.Record record : records) { Button item = action(record.result() + " · " + record.opponent() + "\n" + record.date() + " · Ver combate", PANEL_2, TEXT, v -> openBattleRecord(record)); item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); item.setPadding(dp(14), dp(14), dp(14), dp(14)); history.addView(item, marginBottom(10)); }
  }
  /**
   * The header counts come from three arrays. length() treats a missing array as 0.
   */
  private void showJournal() { LinearLayout p = screen(); LinearLayout intro = card(p, PANEL, 18); intro.addView(text("BITÁCORA", 10, MINT, Typeface.BOLD)); intro.addView(text("Todo lo vivido", 27, TEXT, Typeface.BOLD)); intro.addView(text(length(cloud.array("memories")) + " recuerdos · " + length(cloud.array("daily")) + " pulsos diarios · " + length(cloud.array("evolutionHistory")) + " formas registradas", 14, MUTED, Typeface.NORMAL));
    LinearLayout evolutions = card(p, PANEL, 18); evolutions.addView(sectionTitle("Tus evoluciones"));
    // The cards come from EvolutionArt.memories rather than from the raw array, so what it returns
    // decides which and how many evolutions are drawn.
    JSONArray evolutionHistory = cloud.array("evolutionHistory"); java.util.List<JSONObject> displayedEvolutions = EvolutionArt.memories(evolutionHistory);
    if (displayedEvolutions.isEmpty()) evolutions.addView(text("Aquí podrás revivir tus próximas evoluciones.", 14, MUTED, Typeface.NORMAL));
    // The companion id defaults to the current companion. When there is no "from" key, previousId
    // falls back to the form itself: no before-image is drawn, and the replay dialog gets the same
    // form on both sides plus a note saying the earlier form was not recorded.
    for (JSONObject memory : displayedEvolutions) { String companionId = memory.optString("companionId", cloud.companionId()), formId = memory.optString("form"), evolvedName = memory.optString("name", EvolutionArt.name(companionId, formId)), previousId = memory.optString("from", formId); LinearLayout record = card(evolutions, PANEL_2, 18); record.addView(text("EVOLUCIÓN · " + shortDate(memory.optString("date")), 13, MINT, Typeface.BOLD)); LinearLayout images = new LinearLayout(this); images.setGravity(Gravity.CENTER); if (memory.has("from")) { images.addView(new NoemonPortraitView(this, companionId, previousId, 2), new LinearLayout.LayoutParams(0, dp(125), 1)); images.addView(text("✧", 24, MINT, Typeface.NORMAL)); } images.addView(new NoemonPortraitView(this, companionId, formId, 2), new LinearLayout.LayoutParams(0, dp(125), 1)); record.addView(images); record.addView(text(evolvedName, 22, TEXT, Typeface.BOLD)); record.addView(text(memory.has("from") ? EvolutionArt.name(companionId, previousId) + " · " + evolvedName : "Faceta alcanzada", 14, MUTED, Typeface.NORMAL)); record.addView(action("Ver transformación", MINT, BG, v -> { evolutionDialog = new EvolutionDialog(this, companionId, previousId, formId, evolvedName, true, shortDate(memory.optString("date")) + " · " + (memory.has("from") ? "Recreación · no modifica tu progreso" : "No se registró la forma anterior; se muestra la faceta alcanzada.")); evolutionDialog.show(); }), match()); }
    // Memories list title and text; daily entries list mood and the companion's reply. Both are
    // dated.
    addHistorySection(p, "Recuerdos", cloud.array("memories"), "title", "text", "date"); addHistorySection(p, "Pulsos diarios", cloud.array("daily"), "mood", "reply", "date"); }
  /**
   * The world screen's selected panel. It starts at 1, is updated through the panel callback, and
   * is saved in the bundle.
   */
  private int worldPanel = 1;
  private boolean worldPaused;
  /**
   * Package-visible handles. battleHistoryDialog and mapEncounterDialog are cleared by their
   * dismiss listeners, and that is what lets the next open pass the null check.
   */
  WorldView worldMap; DossierDialog dossierDialog; EvolutionDialog evolutionDialog; BattleHistoryDialog battleHistoryDialog; MapEncounterDialog mapEncounterDialog;
  /**
   * The world screen fills the frame directly, with no scroll page. Its callbacks write panel,
   * region and pause back into fields so a rebuild or recreation keeps them; only the pause flag
   * is also written to preferences.
   */
  private void showWorld() {
    content.removeAllViews(); WorldScreen world = new WorldScreen(this, cloud, worldPanel, mapRegion, worldPaused, new WorldScreen.Actions() {
      @Override public void panel(int value) { worldPanel = value; } @Override public void region(String id) { mapRegion = id; } @Override public void paused(boolean value) { worldPaused = value; local.edit().putBoolean("world_paused", value).apply(); }
      @Override public void map(WorldView view) { worldMap = view; }
      @Override public void encounter(String id) { openMapEncounter(id); }
      @Override public void talk() { selectTab(1); } @Override public void community() { startActivity(new Intent(MainActivity.this, ElegidosActivity.class)); }
      @Override public void account() { openAccount(); } @Override public void sync() { syncFromCloud(true); } @Override public void battles() { battleHistorySelected = true; selectTab(2); }
      // A spinner is added first, and loadTrainers removes it when its request finishes or fails.
      @Override public void trainers(LinearLayout container) { ProgressBar loading = new ProgressBar(MainActivity.this); container.addView(loading, new LinearLayout.LayoutParams(-2, dp(42))); loadTrainers(container, loading); }
    });
    content.addView(world, new FrameLayout.LayoutParams(-1, -1));
  }
  /**
   * The pill reads "SINCRONIZANDO" until the callback runs, and the callback is dropped if the
   * activity is finishing. On success, names, bond and joy are mirrored into preferences and
   * bond_created is set, so the legacy import is skipped on the next launch. On failure the bond
   * tab is redrawn to show the empty-state card.
   */
  private void syncFromCloud(boolean announce) { cloudPill.setText("SINCRONIZANDO"); cloud.fetch(this, (ok, message) -> { if (isFinishing() || isDestroyed()) return; if (ok) { CareNotifications.foreground(this); local.edit().putBoolean("bond_created", true).putString("person_name", cloud.personName()).putString("noemon_name", cloud.companionName()).putInt("bond", cloud.bond()).putInt("mood", cloud.joy()).apply(); rerender(); } else { cloudPill.setText("MODO LOCAL"); if (!cloud.hasState() && currentTab == 0) showBond(); } if (announce) Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }); }
  /**
   * The result comes back as ACCOUNT_REQUEST, which starts an announced sync.
   */
  private void openAccount() { startActivityForResult(new Intent(this, AccountLinkActivity.class), ACCOUNT_REQUEST); }
  /**
   * Package-private entry point for the voice call. It uses request code 79, which
   * onActivityResult matches, and Spanish (Ecuador) recognition. A device with no recognizer gets
   * a toast instead.
   */
  void callNoemonByVoice() {
    try { Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM); voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-EC"); voice.putExtra(RecognizerIntent.EXTRA_PROMPT, "Di su nombre o «ven aquí». Solo escuchará durante este llamado."); startActivityForResult(voice, 79); }
    catch (ActivityNotFoundException ignored) { Toast.makeText(this, "Este dispositivo no tiene reconocimiento de voz. Usa Llamar.", Toast.LENGTH_LONG).show(); }
  }
  /**
   * Without companion state the user is sent to account linking. A message that is empty after
   * trimming is ignored.
   */
  private void sendChat(EditText input) {
    if (!cloud.hasState()) { openAccount(); return; }
    String message = input.getText().toString().trim(); if (message.isEmpty()) return;
    // The person's text is cut to 280 characters and followed by a canned reply. Then only the
    // last 40 entries are kept: 39 existing plus 2 gives 41, so copying starts at index 1. Bond
    // rises by 1 and joy by 1, capped at 100. The screen is redrawn from local state without
    // waiting for save.
    try { JSONArray chat = cloud.state.optJSONArray("chat"); if (chat == null) { chat = new JSONArray(); cloud.state.put("chat", chat); } String now = isoNow(); chat.put(new JSONObject().put("role", "person").put("text", message.substring(0, Math.min(280, message.length()))).put("at", now)); chat.put(new JSONObject().put("role", "ralvonex").put("text", companionReply(message)).put("at", isoNow())); JSONArray keep = new JSONArray(); for (int i = Math.max(0, chat.length() - 40); i < chat.length(); i++) keep.put(chat.get(i)); cloud.state.put("chat", keep).put("bond", cloud.bond() + 1).put("joy", Math.min(100, cloud.joy() + 1)); input.setText(""); cloud.save(this, (ok, msg) -> { if (!ok) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }); showChat(); } catch (Exception e) { Toast.makeText(this, "No se pudo guardar el mensaje", Toast.LENGTH_SHORT).show(); }
  }
  /**
   * Keyword matching on the lowercased text, where the first match in order wins: greeting,
   * sadness, battle, evolution. contains also matches inside longer words, and "hola, estoy mal"
   * gets the greeting reply.
   */
  private String companionReply(String message) { String q = message.toLowerCase(Locale.ROOT); if (q.contains("hola")) return "Aquí estoy. Tu voz siempre encuentra el camino hacia mí."; if (q.contains("triste") || q.contains("mal")) return "No voy a pedirte que estés bien. Puedo quedarme contigo mientras pasa."; if (q.contains("batalla") || q.contains("pelea")) return "Entrenemos juntos. Quiero luchar contigo, no sólo por ti."; if (q.contains("evolu")) return "No evoluciono sólo por ganar. Cambio cuando nuestras decisiones dejan una marca."; return "Quiero recordar eso como tú lo viviste. ¿Qué detalle no debería perder?"; }
  /**
   * Without companion state the user is sent to account linking instead of seeing the form.
   */
  private void showDailyDialog() {
    if (!cloud.hasState()) { openAccount(); return; }
    LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(18), 0, dp(18), 0); EditText mood = new EditText(this); mood.setHint("¿Cómo estuvo tu día?"); EditText note = new EditText(this); note.setHint("Un detalle que quieras recordar"); note.setMaxLines(3); form.addView(mood); form.addView(note);
    // Builds a new daily entry dated yyyy-MM-dd, with mood "tranquilo" when left blank, prepends
    // it, and adds 5 to bond. It also prepends a memory titled "Pulso N", where N is the new daily
    // count (3 earlier entries give "Pulso 4"), whose text is the note, or the reply when the note
    // is empty. Any JSON error drops the save silently.
    new AlertDialog.Builder(this).setTitle("Compartir el día").setView(form).setNegativeButton("Cancelar", null).setPositiveButton("Guardar recuerdo", (d, w) -> { try { String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); JSONArray daily = cloud.state.optJSONArray("daily"); if (daily == null) daily = new JSONArray(); String text = note.getText().toString().trim(); String reply = "Este día tiene un ritmo que quiero recordar contigo. —" + cloud.baseName(); JSONObject item = new JSONObject().put("date", date).put("mood", mood.getText().toString().trim().isEmpty() ? "tranquilo" : mood.getText().toString().trim()).put("event", "descubrimiento").put("response", "verdad").put("note", text).put("reply", reply); JSONArray updated = new JSONArray().put(item); for (int i = 0; i < daily.length(); i++) updated.put(daily.get(i)); cloud.state.put("daily", updated).put("bond", cloud.bond() + 5); JSONArray memories = cloud.state.optJSONArray("memories"); if (memories == null) memories = new JSONArray(); JSONArray all = new JSONArray().put(new JSONObject().put("type", "daily").put("title", "Pulso " + updated.length()).put("text", text.isEmpty() ? reply : text).put("date", date)); for (int i = 0; i < memories.length(); i++) all.put(memories.get(i)); cloud.state.put("memories", all); cloud.save(this, (ok, msg) -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()); showBond(); } catch (Exception ignored) {} }).show();
  }
  /**
   * Adds 4 joy capped at 100, so 98 becomes 100. The bond screen is redrawn right away, and the
   * save result arrives later as a toast.
   */
  private void nurture() { if (!cloud.hasState()) return; try { cloud.state.put("joy", Math.min(100, cloud.joy() + 4)); cloud.save(this, (ok, msg) -> Toast.makeText(this, ok ? "El cuidado se guardó en la nube." : msg, Toast.LENGTH_SHORT).show()); showBond(); } catch (Exception ignored) {} }
  private void showDossier() { showDossier(null); }
  /**
   * A null id opens the own companion and needs cloud state. Only one dossier may be showing at a
   * time.
   */
  private void showDossier(String residentId) {
    // A resident id that the catalog does not resolve opens nothing. The dismiss listener clears
    // the handle, so a later call can open a new dossier.
    if ((residentId == null && !cloud.hasState()) || dossierDialog != null && dossierDialog.isShowing()) return;
    // Catalog lookup or dialog setup may throw; show a message instead of closing the activity.
    try { JSONObject resident = residentId == null ? null : ResidentCatalog.find(this, residentId); if (residentId != null && resident == null) return; dossierDialog = new DossierDialog(this, cloud, resident); dossierDialog.setOnDismissListener(d -> { dossierDialog = null; ImmersiveMode.apply(this); }); dossierDialog.show(); }
    catch (Exception error) { dossierDialog = null; android.util.Log.e("NoemonDossier", "Could not open dossier", error); Toast.makeText(this, "No se pudo abrir la ficha. Tu vínculo no ha cambiado.", Toast.LENGTH_SHORT).show(); }
  }
  /**
   * The starter is chosen from the hash of the lowercased name, so the same name in any letter
   * case always gives the same starter. floorMod keeps the index in range even for a negative
   * hashCode, and an empty name becomes "Elegido". Preferences get the bond flag, names and bond
   * 1, then the store reloads its local fallback and the screen redraws; it is saved only when an
   * account is connected.
   */
  private void showBonding() { EditText input = new EditText(this); input.setHint("Tu nombre"); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); input.setPadding(dp(18), 0, dp(18), 0); new AlertDialog.Builder(this).setTitle("Un Noemon está buscando a su Elegido").setMessage("Si ya tienes un vínculo en la web, cancela y conecta tu cuenta. Si es tu primera vez, el encuentro elegirá por ti.").setView(input).setNegativeButton("Conectar cuenta", (d, w) -> openAccount()).setPositiveButton("Comenzar", (d, w) -> { String name = input.getText().toString().trim(); if (name.isEmpty()) name = "Elegido"; String[] starters = ExpansionCatalog.starters(); String first = starters[Math.floorMod(name.toLowerCase(Locale.ROOT).hashCode(), starters.length)]; local.edit().putBoolean("bond_created", true).putString("person_name", name).putString("companion_id", first).putString("noemon_name", ExpansionCatalog.find(first) != null ? ExpansionCatalog.name(first, "base") : baseName(first)).putInt("bond", 1).apply(); cloud.useLocalFallback(this); rerender(); if (cloud.isConnected()) cloud.save(this, (ok, msg) -> {}); }).setNeutralButton("Ver los 12 candidatos", (d, w) -> startActivity(new Intent(this, ChaptersActivity.class).putExtra("candidates", true))).show(); }
  private void openBattleRecord(BattleHistoryDialog.Record record) {
    // Refuses to open while another record dialog exists or while the activity is going away.
    if (isFinishing() || isDestroyed() || battleHistoryDialog != null) return;
    battleHistoryDialog = new BattleHistoryDialog(this, record);
    battleHistoryDialog.setOnDismissListener(dialog -> {
      battleHistoryDialog = null;
      ImmersiveMode.apply(this);
    });
    battleHistoryDialog.show();
  }

  /**
   * The id "companion" means the player's own Noemon and needs cloud state. Any other id must
   * exist in the resident catalog. The three callbacks open the dossier, start a battle reported
   * under BATTLE_REQUEST, and switch to the chat tab.
   */
  private void openMapEncounter(String residentId) {
    if (isFinishing() || isDestroyed() || mapEncounterDialog != null) return;
    boolean own = "companion".equals(residentId);
    if ((own && !cloud.hasState()) || (!own && ResidentCatalog.find(this, residentId) == null)) return;
    mapEncounterDialog = new MapEncounterDialog(this, cloud, residentId,
      () -> showDossier(own ? null : residentId),
      () -> {
        if (!cloud.hasState()) return;
        startActivityForResult(new Intent(this, BattleActivity.class)
          .putExtra("opponent_id", residentId), BATTLE_REQUEST);
      },
      () -> selectTab(1));
    mapEncounterDialog.setOnDismissListener(dialog -> {
      mapEncounterDialog = null;
      ImmersiveMode.apply(this);
    });
    mapEncounterDialog.show();
  }
  /**
   * A missing primary key shows "Registro". For daily moods an empty value shows "Pulso diario",
   * and any other mood is capitalized. Dates are trimmed to their first ten characters, and a
   * non-object entry is skipped.
   */
  private void addHistorySection(LinearLayout page, String title, JSONArray items, String primary, String secondary, String date) { LinearLayout section = card(page, PANEL, 18); section.addView(sectionTitle(title)); if (length(items) == 0) { section.addView(text("Sin registros todavía.", 14, MUTED, Typeface.NORMAL)); return; } for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null) continue; String main = item.optString(primary, "Registro"); if ("mood".equals(primary)) main = main.isEmpty() ? "Pulso diario" : capitalize(main); section.addView(listRow(main, item.optString(secondary, ""), shortDate(item.optString(date, "")))); } }
  /**
   * Person messages align right on a teal bubble and companion messages left. Text is capped at
   * 285dp wide, and the stamp shows only HH:mm from the stored timestamp.
   */
  private View messageBubble(String text, String time, boolean personSide) { LinearLayout side = new LinearLayout(this); side.setGravity(personSide ? Gravity.END : Gravity.START); side.setPadding(0, dp(5), 0, dp(5)); LinearLayout bubble = new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setPadding(dp(13), dp(10), dp(13), dp(8)); bubble.setBackground(round(personSide ? Color.rgb(28, 79, 87) : PANEL_2, 16)); TextView message = text(text, 15, TEXT, Typeface.NORMAL); message.setMaxWidth(dp(285)); bubble.addView(message); TextView stamp = text(shortTime(time), 10, MUTED, Typeface.NORMAL); stamp.setGravity(Gravity.END); bubble.addView(stamp); side.addView(bubble, new LinearLayout.LayoutParams(-2, -2)); return side; }
  /**
   * The challenge button is always added. Without a connected account the spinner is replaced by a
   * prompt. Otherwise a background thread GETs the trainers list with 8-second timeouts, sending
   * the session cookie; a non-200 status or any parse error shows a failure line. Views change
   * only inside runOnUiThread, and each trainer row opens the Elegidos screen.
   */
  private void loadTrainers(LinearLayout target, View loading) {
    target.addView(action("Desafiar a Elegidos", PANEL_2, MINT, v -> startActivityForResult(new Intent(this, ElegidosActivity.class), BATTLE_REQUEST)), match());
    if (!cloud.isConnected()) { target.removeView(loading); target.addView(text("Conecta tu cuenta para ver a los otros Elegidos.", 14, MUTED, Typeface.NORMAL)); return; }
    // The WebView session cookie identifies the signed-in account to the server.
    new Thread(() -> { try { HttpURLConnection c = (HttpURLConnection) new URL(BASE_URL + "/api/trainers").openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(8000); String cookie = CookieManager.getInstance().getCookie(BASE_URL); if (cookie != null) c.setRequestProperty("Cookie", cookie); if (c.getResponseCode() != 200) throw new Exception(); BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)); StringBuilder body = new StringBuilder(); String line; while ((line = r.readLine()) != null) body.append(line); JSONArray trainers = new JSONObject(body.toString()).optJSONArray("trainers"); r.close(); c.disconnect(); runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; target.removeView(loading); if (length(trainers) == 0) target.addView(text("Aún no hay otros Elegidos visibles.", 14, MUTED, Typeface.NORMAL)); else for (int i = 0; i < trainers.length(); i++) { JSONObject trainer = trainers.optJSONObject(i); if (trainer == null) continue; JSONObject companion = trainer.optJSONObject("companion"); View row = listRow(trainer.optString("name", "Elegido"), "Viaja con " + (companion == null ? "Noemon" : companion.optString("name", "Noemon")), "DESAFIAR"); row.setOnClickListener(v -> startActivityForResult(new Intent(MainActivity.this, ElegidosActivity.class), BATTLE_REQUEST)); target.addView(row); } }); } catch (Exception error) { runOnUiThread(() -> { target.removeView(loading); target.addView(text("No fue posible actualizar la comunidad.", 14, MUTED, Typeface.NORMAL)); }); } }).start(); }
  /**
   * Prefers the reply of the newest daily entry. If that is missing or empty, it asks
   * WorldScreen.mind for a thought with a fixed default.
   */
  private String currentThought() { JSONObject day = first(cloud.array("daily")); if (day != null && !day.optString("reply", "").isEmpty()) return day.optString("reply");
    return WorldScreen.mind(cloud, "thought", "Quiero descubrir qué trae la próxima corriente."); }
  /**
   * An advanced-form record supplies its own tier label. Otherwise known base forms map to fixed
   * names, and any unrecognized form falls through to "Leyenda".
   */
  private String formTier() {
    JSONObject advanced = AdvancedForms.record(cloud.companionId(), cloud.form());
    if (advanced != null) return advanced.optString("tier").toUpperCase(Locale.ROOT);
    String form = cloud.form(); return ("base".equals(form) ? "Murmullo" : "presence".equals(form) ? "Presencia" : "fuga".equals(form) ? "Faceta de refugio" : "Leyenda").toUpperCase(Locale.ROOT);
  }
  private int evolutionColor() { return "fuga".equals(cloud.form()) ? CORAL : "legend".equals(cloud.form()) ? GOLD : MINT; }
  private String regionName(String id) { return "puerto".equals(id) ? "Puerto Remiendo" : "selva".equals(id) ? "Selva de Ecos" : "archivo".equals(id) ? "Archivo Sumergido" : "mar".equals(id) ? "Mar de Posibilidades" : "Bahía del Acuerdo"; }
  /**
   * Used by showBonding for starters that are not in the expansion catalog. Any unrecognized id
   * falls through to "Biselmon".
   */
  private String baseName(String id) { return "muru".equals(id) ? "Murumon" : "trasto".equals(id) ? "Trastomon" : "nimbo".equals(id) ? "Nimbomon" : "Biselmon"; }
  /**
   * first and length are null-safe, so callers can pass cloud.array results that may be missing.
   */
  private JSONObject first(JSONArray a) { return a == null || a.length() == 0 ? null : a.optJSONObject(0); }
  private int length(JSONArray a) { return a == null ? 0 : a.length(); }
  /**
   * Keeps the first ten characters, the yyyy-MM-dd part of an isoNow timestamp. Shorter strings
   * are returned unchanged.
   */
  private String shortDate(String value) { if (value == null || value.isEmpty()) return ""; return value.length() >= 10 ? value.substring(0, 10) : value; }
  /**
   * Takes the five characters after 'T', the HH:mm part of an isoNow timestamp. Without a 'T', or
   * with too few characters after it, the result is empty.
   */
  private String shortTime(String value) { if (value == null) return ""; int t = value.indexOf('T'); return t >= 0 && value.length() >= t + 6 ? value.substring(t + 1, t + 6) : ""; }
  /**
   * Milliseconds and the zone offset are included, so stored chat times carry their offset.
   */
  private String isoNow() { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date()); }
  private String capitalize(String value) { return value == null || value.isEmpty() ? value : value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1); }
  /**
   * Adds a vertical card with equal padding on all sides and a 12dp bottom margin to the parent. A
   * color of 0 leaves the card without a background.
   */
  private LinearLayout card(LinearLayout parent, int color, int pad) { LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(pad), dp(pad), dp(pad), dp(pad)); if (color != 0) card.setBackground(round(color, 22)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, 0, 0, dp(12)); parent.addView(card, params); return card; }
  private TextView sectionTitle(String value) { TextView title = text(value, 20, TEXT, Typeface.BOLD); title.setPadding(0, 0, 0, dp(10)); return title; }
  /**
   * The badge is added only when it is non-empty, so history rows without a date show no tag.
   */
  private View listRow(String title, String body, String badge) { LinearLayout row = row(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(10), 0, dp(10)); LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL); labels.addView(text(title, 15, TEXT, Typeface.BOLD)); TextView description = text(body, 13, MUTED, Typeface.NORMAL); description.setMaxLines(3); labels.addView(description); row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); if (!badge.isEmpty()) { TextView tag = text(badge, 9, MINT, Typeface.BOLD); tag.setPadding(dp(8), dp(5), dp(8), dp(5)); tag.setBackground(round(Color.rgb(7, 54, 61), 16)); row.addView(tag); } return row; }
  /**
   * The bar's range is fixed at 0..100, so callers pass a percentage already capped.
   */
  private void addMeter(LinearLayout parent, String label, int value, int color) { if (!label.isEmpty()) parent.addView(text(label, 13, MUTED, Typeface.BOLD)); ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setProgress(value); bar.getProgressDrawable().setTint(color); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(8)); params.setMargins(0, dp(10), 0, dp(8)); parent.addView(bar, params); }
  private Button quickButton(String mark, String label, View.OnClickListener listener) { Button item = action(mark + "  " + label, PANEL, TEXT, listener); item.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); return item; }
  private Button action(String label, int fill, int color, View.OnClickListener listener) { Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(14); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setTextColor(color); button.setBackground(round(fill, 17)); button.setOnClickListener(listener); button.setPadding(dp(13), 0, dp(13), 0); return button; }
  private TextView text(String value, int size, int color, int style) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.DEFAULT, style); view.setLineSpacing(0, 1.13f); return view; }
  /**
   * weight gives equal-width 62dp cells for two-column rows, and weightMargin adds an 8dp left gap
   * for the second cell.
   */
  private LinearLayout row() { return new LinearLayout(this); } private LinearLayout.LayoutParams weight() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(62), 1); p.setMargins(0, 0, 0, dp(8)); return p; } private LinearLayout.LayoutParams weightMargin() { LinearLayout.LayoutParams p = weight(); p.setMargins(dp(8), 0, 0, dp(8)); return p; } private LinearLayout.LayoutParams match() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, dp(52)); p.setMargins(0, dp(11), 0, 0); return p; } private LinearLayout.LayoutParams marginBottom(int d) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, 0, 0, dp(d)); return p; }
  private GradientDrawable round(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(1), Color.argb(35, 150, 225, 235)); return drawable; }
  /**
   * Converts dp to pixels with rounding. At density 2.75, 18dp is 49.5 and becomes 50 pixels.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
