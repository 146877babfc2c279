/*
 * Shows a tabbed dossier dialog for a companion, a resident, or a preview of the companion's next
 * form. The record comes from the resident JSON passed in, from AdvancedForms, from
 * ExpansionCatalog, or from the bundled dossiers.json asset. The constructor builds a fixed
 * header, hero and tab row once. After that, selectTab clears the scrolling body and rebuilds it
 * for the chosen tab. In preview mode an extra Evolution tab loads progress from /api/evolution.
 * Its evolve and fusion buttons post back to the same endpoint, store the returned state in
 * CloudStateStore, close the dialog and may open an EvolutionDialog. onStop closes the network
 * client and any audio.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DossierDialog extends Dialog {
  /**
   * Palette shared by every view. BG doubles as the text colour on selected MINT buttons so the
   * label stays readable on the light fill.
   */
  private static final int BG = Color.rgb(8, 27, 41), PANEL = Color.rgb(13, 39, 54);
  private static final int TEXT = Color.rgb(240, 248, 255), MUTED = Color.rgb(167, 193, 206);
  private static final int MINT = Color.rgb(120, 243, 209), GOLD = Color.rgb(244, 197, 92);
  private final Activity activity;
  private final CloudStateStore cloud;
  private final boolean preview;
  private final String shownForm;
  /**
   * Run after a successful evolution or fusion request, once the dialog is dismissed. It is also
   * handed on to the fusion dossier so that dialog can report back the same way.
   */
  private Runnable evolved;
  private final boolean isResident;
  private final JSONObject record;
  /**
   * Sized by mode: 4 in preview, 2 for a resident, 3 otherwise. This must match the tabLabels
   * array built in the constructor, because that loop fills tabs[i] by index.
   */
  private final Button[] tabs;
  private final TextView eyebrow;
  private final LinearLayout hero, body;
  private final Button listen;
  private final ScrollView scroll;
  private int selectedTab;
  /**
   * Chooses between the shared and solo combo views. It is a field, so the choice survives
   * switching tabs for as long as the dialog lives.
   */
  private boolean sharedCombos = true;
  /**
   * Created on the first press of the listen button. onStop closes it and sets it back to null so
   * the next press builds a fresh one.
   */
  private NoemonAudio audio;
  /**
   * Both this and evolutionError are null while the request is in flight. showEvolution uses that
   * pair to pick its loading, error or loaded view.
   */
  private JSONObject evolution;
  private String evolutionError;
  /**
   * One client serves both the status load and the evolve and fusion posts. onStop closes it.
   */
  private final NoemonApi evolutionApi = new NoemonApi();

  DossierDialog(Activity activity, CloudStateStore cloud) throws Exception {
    // Standard dossier for the companion's current form, with no preview and no resident.
    this(activity, cloud, null);
  }

  DossierDialog(Activity activity, CloudStateStore cloud, JSONObject resident) throws Exception {
    // A null resident falls through to the standard companion dossier.
    this(activity, cloud, resident, null, null);
  }

  DossierDialog(Activity activity, CloudStateStore cloud, String nextForm, Runnable evolved) throws Exception {
    // A non-null nextForm switches on preview mode and shows that form instead of cloud.form().
    this(activity, cloud, null, nextForm, evolved);
  }

  private DossierDialog(Activity activity, CloudStateStore cloud, JSONObject resident, String nextForm, Runnable evolved) throws Exception {
    super(activity);
    this.activity = activity;
    this.cloud = cloud;
    preview = nextForm != null;
    shownForm = preview ? nextForm : cloud.form();
    this.evolved = evolved;
    isResident = resident != null;
    // Tab count follows the mode. Preview is checked first, so preview mode always gets 4 tabs.
    tabs = new Button[preview ? 4 : isResident ? 2 : 3];
    // Record lookup order is resident, then AdvancedForms, then ExpansionCatalog, then the asset
    // file. The first source that matches wins.
    if (isResident) {
      record = resident;
    } else if (AdvancedForms.record(cloud.companionId(), shownForm) != null) {
      record = AdvancedForms.record(cloud.companionId(), shownForm);
    } else if (ExpansionCatalog.find(cloud.companionId()) != null) {
      record = ExpansionCatalog.record(cloud.companionId(), shownForm);
    } else {
      // Fallback reads the whole asset into memory. try-with-resources closes the stream even if
      // parsing fails.
      try (InputStream input = activity.getAssets().open("dossiers.json")) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        JSONObject dossiers = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        // The key joins companion id and form with a hyphen, so id "a" and form "b" look up "a-b".
        // getJSONObject throws when the key is absent, and that exception escapes the constructor.
        record = dossiers.getJSONObject(cloud.companionId() + "-" + shownForm);
      }
    }
    // Must run before setContentView, or the window feature request is rejected.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setCancelable(true); setCanceledOnTouchOutside(true);

    LinearLayout root = column();
    root.setPadding(dp(16), dp(10), dp(16), dp(12));
    root.setBackground(surface(BG, 22));

    LinearLayout top = new LinearLayout(activity);
    top.setGravity(Gravity.CENTER_VERTICAL);
    eyebrow = text(preview ? "PRÓXIMA FACETA · VISTA PREVIA" : "ARCHIVO NOEMON", 13, MINT, true);
    top.addView(eyebrow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The close button just dismisses. Cancel-on-back and cancel-on-outside-touch are enabled
    // above as well.
    Button close = button("×", this::dismiss);
    close.setTextSize(26); close.setContentDescription("Cerrar ficha");
    top.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
    root.addView(top);

    hero = new LinearLayout(activity);
    hero.setGravity(Gravity.CENTER_VERTICAL);
    // Residents get a portrait built from their own record. Companions get a portrait drawn from
    // id and form.
    View portrait = isResident
        ? new ResidentPortraitView(activity, record)
        : new NoemonPortraitView(activity, cloud.companionId(), shownForm, 2);
    portrait.setContentDescription(record.optString("name") + (EvolutionArt.has(cloud.companionId(), shownForm)
        ? ". Ilustración de la faceta." : ". Toca para cambiar la vista."));
    hero.addView(portrait, new LinearLayout.LayoutParams(dp(92), dp(104)));
    LinearLayout labels = column();
    labels.setPadding(dp(10), 0, 0, 0);
    labels.addView(text(record.optString("tier") + " · " + record.optString("family"), 13, MINT, true));
    // Falls back to the companion's display name when the record has no name.
    labels.addView(text(record.optString("name", cloud.companionName()), 24, TEXT, true));
    labels.addView(text(record.optString("description"), 14, MUTED, false));
    hero.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(hero);

    // The first press creates the audio player and turns sound on if it is off, then plays the
    // "ready" cue. The cue is keyed by resident id or by "companionId-form", the same key pattern
    // used for dossiers.json.
    listen = button("Escuchar su voz", () -> {
      if (audio == null) audio = new NoemonAudio(activity);
      if (!audio.enabled()) audio.toggle();
      audio.voice(isResident ? record.optString("id") : cloud.companionId() + "-" + shownForm, "ready");
    });
    // -1 is MATCH_PARENT, so the button spans the dialog width.
    root.addView(listen, new LinearLayout.LayoutParams(-1, dp(42)));

    LinearLayout tabLayout = new LinearLayout(activity);
    tabLayout.setPadding(0, dp(10), 0, dp(10));
    String[] tabLabels = preview ? new String[]{"Evolución", "Datos", "Ataques", "Combos"}
        : isResident ? new String[]{"Datos", "Habilidades"} : new String[]{"Datos", "Ataques", "Combos"};
    for (int i = 0; i < tabLabels.length; i++) {
      final int index = i;
      // Each button captures its own index so a click selects exactly that tab.
      tabs[i] = button(tabLabels[i], () -> selectTab(index));
      if (preview) tabs[i].setTextSize(13);
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(48), 1);
      // Only tabs after the first get a left margin, leaving a 6dp gap between tabs and none at
      // the row's edge.
      if (i > 0) p.leftMargin = dp(6);
      tabLayout.addView(tabs[i], p);
    }
    root.addView(tabLayout);

    scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.setClipToPadding(false);
    body = column(); body.setPadding(0, dp(2), dp(3), dp(12));
    scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
    // Zero height with weight 1 makes the scroll area take whatever height remains below the fixed
    // header.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
    // Must come after every header view exists, since selectTab changes hero, listen, eyebrow and
    // body.
    selectTab(0);
    // Starts the request after the first render, so the Evolution tab shows its loading text until
    // the callback re-renders.
    if (preview) loadEvolution();
  }

  int selectedTab() { return selectedTab; }
  @Override protected void onStop() { evolutionApi.close(); if (audio != null) { audio.close(); audio = null; } super.onStop(); }

  void selectTab(int index) {
    // Clamps out-of-range requests. With 3 tabs, index 5 becomes 2 and -1 becomes 0.
    selectedTab = Math.max(0, Math.min(tabs.length - 1, index));
    for (int i = 0; i < tabs.length; i++) {
      boolean selected = i == selectedTab;
      tabs[i].setSelected(selected); tabs[i].setTextColor(selected ? BG : MUTED);
      tabs[i].setBackground(surface(selected ? MINT : PANEL, 12));
      tabs[i].setContentDescription(tabs[i].getText() + (selected ? ", seleccionada" : ""));
    }
    // The body is rebuilt from scratch on every call, including when the same tab is reselected.
    body.removeAllViews();
    // The combos tab is index 3 in preview and 2 otherwise; residents have no combos tab. On that
    // tab the hero and listen button are hidden to give the combo guides more room.
    boolean combos = !isResident && selectedTab == (preview ? 3 : 2); hero.setVisibility(combos ? View.GONE : View.VISIBLE); listen.setVisibility(combos ? View.GONE : View.VISIBLE);
    eyebrow.setText(combos ? record.optString("name", cloud.companionName()) + " · COMBOS"
        : preview ? "PRÓXIMA FACETA · VISTA PREVIA" : "ARCHIVO NOEMON");
    if (preview && selectedTab == 0) showEvolution();
    else {
      // Preview adds the Evolution tab in front, so its tab numbers are shifted down by one. For
      // example, preview tab 3 gives content 2, which shows combos. For a resident, any content
      // other than 0 shows abilities.
      int content = selectedTab - (preview ? 1 : 0);
      if (content == 0) showData();
      else if (isResident) showResidentAbilities();
      else if (content == 1) showAttacks();
      else showCombos();
    }
    // Posted so the reset runs after the new body has been laid out; otherwise the old scroll
    // offset could stay.
    scroll.post(() -> scroll.scrollTo(0, 0));
  }

  private void loadEvolution() {
    // The callback always stores both the object and the error. It only re-renders when the
    // Evolution tab (index 0) is open, so a reply never replaces another tab's content.
    evolutionApi.request("/api/evolution", null, (data, error) -> {
      evolution = data == null ? null : data.optJSONObject("evolution"); evolutionError = error;
      if (selectedTab == 0) selectTab(0);
    });
  }

  /**
   * Injects evolution data directly and renders the Evolution tab, with no network request needed.
   */
  void setEvolutionForTest(JSONObject value) { evolutionApi.close(); evolution = value; evolutionError = null; selectTab(0); }

  private void showEvolution() {
    // Not loaded yet. With no error it shows a waiting message. With an error it shows that
    // message and a retry button, which calls loadEvolution again.
    if (evolution == null) {
      section("Caminos de evolución", evolutionError == null ? "Consultando tu progreso…" : "Conecta tu cuenta",
          evolutionError == null ? "El vínculo y un camino de historias, cuidados, exploración, amistad o combates." : evolutionError + " Puedes consultar Datos, Ataques y Combos sin evolucionar.");
      if (evolutionError != null) body.addView(button("Reintentar", this::loadEvolution));
      return;
    }
    // The fusion card, if any, always comes first. When the dialog is already showing the fusion
    // form, nothing else is shown.
    showFusion();
    if ("fusion".equals(shownForm)) return;
    // A paused or completed lineage shows one summary card instead of the route list.
    if (evolution.optBoolean("paused")) {
      section("Fusión activa", "Tu faceta está guardada", "Separa la fusión para continuar hacia Mega o Ultra.");
      return;
    }
    if (evolution.optBoolean("complete")) {
      section("Tu linaje", "Última faceta alcanzada", "Tu historia continúa: sigue explorando y compartiendo momentos.");
      return;
    }
    // bondGoal defaults to 8. The count is clamped for display with any surplus noted: bond 11 and
    // goal 8 read "8/8 · 11 acumulado".
    int bond = evolution.optInt("bond"), goal = evolution.optInt("bondGoal", 8);
    section("Vínculo", Math.min(bond, goal) + "/" + goal + (bond > goal ? " · " + bond + " acumulado" : ""), "Necesitas el vínculo y UNO de estos caminos, no todos.");
    JSONArray routes = evolution.optJSONArray("routes");
    // Missing routes or entries that are not objects are skipped rather than failing the whole
    // render.
    for (int i = 0; routes != null && i < routes.length(); i++) {
      JSONObject route = routes.optJSONObject(i); if (route == null) continue;
      LinearLayout card = section(route.optBoolean("ready") ? "✓ Camino completado" : "Camino de evolución", route.optString("title"), "");
      JSONArray requirements = route.optJSONArray("requirements");
      for (int j = 0; requirements != null && j < requirements.length(); j++) {
        JSONObject q = requirements.optJSONObject(j); if (q == null) continue;
        // current is clamped to goal for display, so 5 of 3 reads "3/3". met alone decides the
        // tick and the colour.
        card.addView(text((q.optBoolean("met") ? "✓ " : "○ ") + q.optString("label") + ": "
            + Math.min(q.optInt("current"), q.optInt("goal")) + "/" + q.optInt("goal"), 15, q.optBoolean("met") ? MINT : TEXT, false));
      }
      card.addView(text(route.optString("hint"), 14, MUTED, false));
      // The button appears only when both the bond and this route are ready.
      if (evolution.optBoolean("bondReady") && route.optBoolean("ready")) {
        // Built with a no-op action and rewired below, because the real listener has to refer to
        // the button itself.
        Button action = button("Evolucionar por este camino", () -> {});
        action.setTextColor(BG); action.setBackground(surface(MINT, 12));
        action.setOnClickListener(view -> {
          // Disabling at once blocks repeat submits while the request is pending.
          action.setEnabled(false); action.setText("Guardando evolución…");
          JSONObject request = NoemonApi.body("from", evolution.optString("from"));
          try { request.put("path", route.optString("id")); } catch (Exception ignored) {}
          evolutionApi.request("/api/evolution", request, (data, error) -> {
            // On failure the error is shown and the status reloaded. That rebuilds the tab with a
            // new, enabled button.
            if (data == null) { Toast.makeText(activity, error, Toast.LENGTH_LONG).show(); loadEvolution(); return; }
            // The old form is captured before the returned state replaces cloud.state, so the
            // change can be detected afterwards.
            String previous = cloud.form(); JSONObject state = data.optJSONObject("state");
            if (state != null) { cloud.state = state; cloud.persist(activity); }
            // Dismissed before the callback runs, so the callback sees the updated and persisted
            // cloud state.
            dismiss(); if (evolved != null) evolved.run();
            // With no state returned, no evolved flag, or an unchanged form, a toast is shown
            // instead of a celebration.
            if (state == null || !data.optBoolean("evolved") || previous.equals(cloud.form())) { Toast.makeText(activity, "Tu faceta ya está guardada en la nube.", Toast.LENGTH_LONG).show(); return; }
            EvolutionDialog celebration = new EvolutionDialog(activity, cloud.companionId(), previous, cloud.form(), cloud.companionName(), false, "");
            // The celebration dialog is stored on MainActivity when the host is one.
            if (activity instanceof MainActivity) ((MainActivity) activity).evolutionDialog = celebration;
            celebration.show();
          });
        });
        card.addView(action, new LinearLayout.LayoutParams(-1, dp(52)));
      }
    }
    body.addView(text(evolution.optString("note"), 14, MUTED, false));
  }

  private void showFusion() {
    // Without a fusion object the card is skipped entirely.
    JSONObject fusion = evolution.optJSONObject("fusion"); if (fusion == null) return;
    LinearLayout card = section("FUSIÓN REVERSIBLE" + (fusion.optBoolean("unlocked") ? " · DESBLOQUEADA" : ""), fusion.optString("name"), "Resonancia con " + fusion.optString("partnerName"));
    if (!"fusion".equals(shownForm)) card.addView(button("Ver ficha de la fusión", () -> {
      // Replaces this dialog with a preview dossier for the "fusion" form and passes on the same
      // evolved callback. If the constructor throws, for example because no record is found, a
      // toast is shown instead.
      try { dismiss(); DossierDialog next = new DossierDialog(activity, cloud, "fusion", evolved); if (activity instanceof MainActivity) ((MainActivity) activity).dossierDialog = next; next.show(); }
      catch (Exception error) { Toast.makeText(activity, "No se pudo abrir la ficha", Toast.LENGTH_LONG).show(); }
    }));
    JSONArray requirements = fusion.optJSONArray("requirements");
    // Requirements are listed only while the fusion is still locked. Lines use the same clamped
    // "current/goal" format as evolution routes.
    if (!fusion.optBoolean("unlocked") && requirements != null) for (int i = 0; i < requirements.length(); i++) {
      JSONObject q = requirements.optJSONObject(i); if (q == null) continue;
      card.addView(text((q.optBoolean("met") ? "✓ " : "○ ") + q.optString("label") + ": " + Math.min(q.optInt("current"), q.optInt("goal")) + "/" + q.optInt("goal"), 14, q.optBoolean("met") ? MINT : TEXT, false));
    }
    card.addView(text(fusion.optString("note"), 14, MUTED, false));
    // An active fusion offers to separate ("unfuse"); a ready but inactive one offers to fuse.
    if (fusion.optBoolean("active") || fusion.optBoolean("ready")) {
      Button action = button(fusion.optBoolean("active") ? "Separar y recuperar mi faceta" : "Activar fusión", () -> {});
      action.setTextColor(BG); action.setBackground(surface(MINT, 12));
      action.setOnClickListener(view -> {
        action.setEnabled(false);
        JSONObject request = NoemonApi.body("action", fusion.optBoolean("active") ? "unfuse" : "fuse");
        // Sends the current form and the fusion's id as the recipe. If put throws, the request is
        // sent without those fields.
        try { request.put("from", cloud.form()).put("recipe", fusion.optString("id")); } catch (Exception ignored) {}
        evolutionApi.request("/api/evolution", request, (data, error) -> {
          if (data == null) { Toast.makeText(activity, error, Toast.LENGTH_LONG).show(); loadEvolution(); return; }
          String previous = cloud.form(); JSONObject state = data.optJSONObject("state");
          if (state != null) { cloud.state = state; cloud.persist(activity); }
          dismiss(); if (evolved != null) evolved.run();
          // Unlike the evolution path, an unchanged result simply closes the dialog with no toast.
          if (state != null && data.optBoolean("evolved") && !previous.equals(cloud.form())) {
            EvolutionDialog celebration = new EvolutionDialog(activity, cloud.companionId(), previous, cloud.form(), cloud.companionName(), false, "");
            if (activity instanceof MainActivity) ((MainActivity) activity).evolutionDialog = celebration;
            celebration.show();
          }
        });
      });
      card.addView(action, new LinearLayout.LayoutParams(-1, dp(56)));
    }
  }

  @Override protected void onStart() {
    // Window settings are applied on every start. If there is no window, the defaults are left as
    // they are.
    super.onStart(); Window window = getWindow(); if (window == null) return;
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    WindowManager.LayoutParams attributes = window.getAttributes();
    attributes.dimAmount = 0.72f; window.setAttributes(attributes);
    int width = activity.getResources().getDisplayMetrics().widthPixels, height = activity.getResources().getDisplayMetrics().heightPixels;
    // Width is 610dp or the screen width minus 24dp, whichever is smaller; height is the screen
    // minus 48dp. On a 360dp-wide screen the width comes to min(610, 336) = 336dp.
    window.setLayout(Math.min(dp(610), width - dp(24)), height - dp(48));
    window.setGravity(Gravity.CENTER);
    View decor = window.getDecorView();
    // API 30 and later hide the system bars through the insets controller. Older versions use the
    // legacy flags. In both cases a swipe brings the bars back for a while.
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController controller = decor.getWindowInsetsController();
      if (controller != null) { controller.hide(WindowInsets.Type.systemBars()); controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
    } else decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  private void showData() {
    // Empty record fields still produce cards, because section only drops an empty title or detail
    // and always keeps the heading.
    stats("Talla", record.optString("height"), "Peso", record.optString("weight"));
    stats("Porte", record.optString("build"), "Elemento", record.optString("element"));
    section("Función y hábitat", record.optString("role"), record.optString("habitat"));
    section("Armas", record.optString("weapon"), record.optString("armor"));
    LinearLayout signature = section("Técnica insignia", record.optString("signature"), "");
    JSONArray abilities = record.optJSONArray("abilities");
    // Abilities are listed inside the signature card rather than getting cards of their own.
    for (int i = 0; abilities != null && i < abilities.length(); i++) signature.addView(text("• " + abilities.optString(i), 15, MUTED, false));
    section("Diseño", record.optString("species"), record.optString("design"));
    section("Biología y conducta", "Temperamento", record.optString("temperament"));
    section("Alimentación", "", record.optString("diet")); section("Sentidos", "", record.optString("senses"));
    section("Debilidad", "", record.optString("weakness")); section("Evolución", "", record.optString("evolution"));
  }

  private void showAttacks() {
    body.addView(text("MANDO DE LA ARENA ANDROID", 13, MINT, true));
    body.addView(text("El daño se aplica al llegar el golpe. Puedes preparar una acción mientras termina la anterior.", 15, MUTED, false));
    String[] explanation = {"Proyectil rápido. Siempre disponible, incluso sin energía.", "Anillos luminosos.",
        "Corte cercano al rival.", "Ráfaga de proyectiles.", "Ariete giratorio.", "Haz de energía."};
    // The catalogue's moves array is read by the same running index as the KEYS loop, so the i-th
    // key gets the i-th move name and the i-th explanation line.
    JSONArray namedMoves = BattleCatalogue.load(activity, cloud.companionId()).optJSONArray("moves");
    int index = 0;
    for (String key : BattleCatalogue.KEYS) {
      // Damage, windup and recovery are read back from this Attack, so the figures shown come from
      // the engine's own calculation.
      BattleEngine.Attack move = new BattleEngine.Attack(key, false, false, 0, 0, 1, 0,
          namedMoves.optJSONObject(index).optString("name"), BattleMoves.element(cloud.companionId()));
      LinearLayout card = card();
      keyTitle(card, key, move.name);
      // The energy cost is cast to int, which drops any fraction.
      card.addView(text(move.damage + " daño · " + (int) BattleEngine.cost(key) + " energía", 15, GOLD, true));
      card.addView(text(explanation[index++], 15, MUTED, false));
      card.addView(text("Preparación " + seconds(move.windup) + " · recuperación " + seconds(move.recovery), 14, MUTED, false));
    }
    LinearLayout dodge = card();
    keyTitle(dodge, "↔", "Esquivar · botón separado");
    dodge.addView(text("Sin coste · sin daño", 15, GOLD, true));
    dodge.addView(text("Mueve la palanca y pulsa Y para apartarte. Evita el golpe durante la parte central de la esquiva; acertar el tiempo recupera 8 de energía.", 15, MUTED, false));
    // The dodge figures come straight from the engine constants, so the text follows any change to
    // them.
    dodge.addView(text("Duración " + seconds(BattleEngine.DODGE_DURATION) + " · disponible cada " + seconds(BattleEngine.DODGE_RECOVERY), 14, MUTED, false));
    body.addView(text("Técnicas de tu especie con sonido propio. El daño y la energía indicados corresponden a la arena Android.", 14, MUTED, false));
  }

  /**
   * Returns null for companion dossiers, which tells callers whether this dialog shows a resident.
   */
  String residentId() { return isResident ? record.optString("id") : null; }

  private void showResidentAbilities() {
    // Residents have no button sequence; their signature and species abilities are listed as plain
    // cards.
    section("Técnica en la arena", record.optString("signature"), "12 de daño si conecta. Puedes evitarla moviéndote o usando Y.");
    JSONArray abilities = record.optJSONArray("abilities");
    for (int i = 0; abilities != null && i < abilities.length(); i++) section("Habilidad de especie", abilities.optString(i), "");
    body.addView(text("Este habitante lucha de forma autónoma. No tiene una secuencia de botones para el jugador.", 15, MUTED, false));
  }

  private void showCombos() {
    LinearLayout mode = new LinearLayout(activity);
    for (boolean shared : new boolean[]{true, false}) {
      // A toggle click stores the mode and calls selectTab again. That rebuilds the whole body and
      // scrolls back to the top.
      Button button = button(shared ? "Con Elegidos" : "Individual", () -> { sharedCombos = shared; selectTab(selectedTab); });
      button.setSelected(sharedCombos == shared); button.setTextColor(sharedCombos == shared ? BG : MUTED);
      button.setBackground(surface(sharedCombos == shared ? MINT : PANEL, 12));
      button.setContentDescription((shared ? "Combos con Elegidos" : "Combo individual") + (sharedCombos == shared ? ", seleccionado" : ""));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1); params.setMargins(0, 0, dp(4), 0);
      mode.addView(button, params);
    }
    body.addView(mode);
    if (sharedCombos) { showSharedCombos(); return; }
    showSoloCombo();
  }

  private void showSharedCombos() {
    body.addView(text("Palanca en orden + botón final", 15, TEXT, true));
    body.addView(text("Hasta 3 s entre pasos. Puedes girar sin levantar el dedo.", 14, MUTED, false));
    // Any failure here, whether a missing asset, bad JSON or a combo without name, sequence or
    // damage, ends the loop and adds a hint line. Combos already added stay on screen.
    try (InputStream input = activity.getAssets().open("shared-combat.json")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096]; int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      JSONObject catalogue = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      // ExpansionCatalog entries take priority over the shared-combat asset for the same companion
      // id.
      JSONObject species = ExpansionCatalog.find(cloud.companionId()); if (species == null) species = catalogue.optJSONObject(cloud.companionId());
      JSONArray combos = species == null ? null : species.optJSONArray("combos");
      for (int i = 0; combos != null && i < combos.length(); i++) { JSONObject combo = combos.getJSONObject(i);
        body.addView(new ComboGuideView(activity, combo.getString("name"), combo.getJSONArray("sequence"), combo.getInt("damage") + " de daño")); }
    } catch (Exception ignored) {
      body.addView(text("Consulta la Guía dentro de la sala para ver sus combinaciones.", 14, MUTED, false));
    }
    body.addView(text("Estas secuencias también funcionan en combate individual: requieren 35 de energía. Con Elegidos, COMBO CONFIRMADO indica que llegó a la sala y saldrá en tu próximo turno. Esta demostración no envía ataques.", 14, MUTED, false));
  }

  private void showSoloCombo() {
    // The solo view repeats the shared list first, then adds the single-player A, B, X chain.
    showSharedCombos();
    body.addView(text("Tres ataques en cadena", 15, TEXT, true));
    // The third flag marks this as the special X, and the name lookup also asks BattleMoves for
    // the special variant.
    BattleEngine.Attack special = new BattleEngine.Attack("X", false, true, 0, 0, 1, 0, BattleMoves.name(cloud.companionId(), "X", true), BattleMoves.element(cloud.companionId()));
    body.addView(new ComboGuideView(activity, special.name, new JSONArray().put("A").put("B").put("X"), special.damage + " daño final · 35 energía al iniciar X"));
    section("Ritmo del combo", "Hasta " + seconds(BattleEngine.COMBO_WINDOW) + " entre ataques iniciados", "Puedes pulsar el siguiente botón durante la recuperación. Sólo se prepara uno: espera a que ese ataque empiece antes de preparar el siguiente.");
    section("Energía necesaria", "Reserva 35 para X", "B consume 14 de energía. Si al comenzar X tienes entre 22 y 34, saldrá el golpe normal; con menos de 22, necesitas recargar. A no consume energía.");
    section("Si no sale", "Vuelve a empezar por A", "El orden se rompe si empiezas otro ataque o dejas pasar más de 2,6 segundos. Las pulsaciones que no llegan a iniciar un ataque no cuentan.");
    body.addView(text("Este combo es del combate individual. Para duelos con personas, selecciona Con Elegidos.", 14, MUTED, false));
  }

  private void stats(String firstName, String first, String secondName, String second) {
    LinearLayout row = new LinearLayout(activity); row.setBaselineAligned(false);
    String[][] values = {{firstName, first}, {secondName, second}};
    for (String[] value : values) {
      LinearLayout item = column(); item.setPadding(dp(12), dp(10), dp(12), dp(10)); item.setBackground(surface(PANEL, 12));
      item.addView(text(value[0], 13, MUTED, false)); item.addView(text(value[1], 16, TEXT, true));
      // Cells use MATCH_PARENT height with equal weight, and baseline alignment is off, so both
      // cells share the row's height whatever their text length.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1); params.setMargins(0, 0, dp(5), 0); row.addView(item, params);
    }
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2); rowParams.bottomMargin = dp(7); body.addView(row, rowParams);
  }

  /**
   * The card is returned so callers can add extra lines to it. The heading is uppercased with
   * Locale.ROOT so the device language does not change the result.
   */
  private LinearLayout section(String eye, String title, String detail) {
    LinearLayout card = card();
    card.addView(text(eye.toUpperCase(Locale.ROOT), 13, MINT, true));
    if (!title.isEmpty()) card.addView(text(title, 17, TEXT, true));
    if (!detail.isEmpty()) card.addView(text(detail, 15, MUTED, false));
    return card;
  }

  /**
   * Each card is added to the body as soon as it is created, so the order of calls is the order on
   * screen.
   */
  private LinearLayout card() {
    LinearLayout card = column(); card.setPadding(dp(13), dp(12), dp(13), dp(12)); card.setBackground(surface(PANEL, 14));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(8), 0, dp(4));
    body.addView(card, params); return card;
  }

  private void keyTitle(LinearLayout parent, String key, String title) {
    LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(keycap(key), new LinearLayout.LayoutParams(dp(42), dp(42)));
    TextView text = text(title, 18, TEXT, true); text.setPadding(dp(10), 0, 0, 0);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(row);
  }

  private TextView keycap(String key) {
    TextView cap = text(key, 20, TEXT, true); cap.setGravity(Gravity.CENTER);
    // A, B and X each get their own colour; any other key, such as the dodge arrow, gets green.
    int color = "A".equals(key) ? Color.rgb(151, 52, 70) : "B".equals(key) ? Color.rgb(142, 105, 27)
        : "X".equals(key) ? Color.rgb(41, 85, 145) : Color.rgb(38, 113, 85);
    cap.setBackground(surface(color, 12)); return cap;
  }

  private TextView text(String value, int sp, int color, boolean bold) {
    TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
    view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
    view.setPadding(0, dp(3), 0, dp(4)); view.setLineSpacing(dp(2), 1); return view;
  }

  private Button button(String value, Runnable action) {
    // setAllCaps(false) keeps labels exactly as written, including lower-case Spanish text.
    Button button = new Button(activity); button.setText(value); button.setTextSize(15); button.setAllCaps(false);
    button.setPadding(0, 0, 0, 0); button.setTextColor(TEXT); button.setBackground(surface(PANEL, 12));
    button.setOnClickListener(view -> action.run()); return button;
  }

  private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  /**
   * Rounded fill with a 1dp translucent border. radius is in dp and converted here.
   */
  private GradientDrawable surface(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); d.setStroke(dp(1), Color.argb(80, 109, 169, 180)); return d; }
  /**
   * Uses the Spanish locale, so 0.5 becomes "0,50 s" with a comma as the decimal separator.
   */
  private String seconds(float value) { return String.format(new Locale("es"), "%.2f s", value); }
  /**
   * Converts dp to pixels with rounding. At density 2.0, 16dp becomes 32px; at 1.5, 7dp becomes
   * round(10.5) = 11px.
   */
  private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
