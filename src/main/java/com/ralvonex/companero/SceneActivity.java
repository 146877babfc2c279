/*
 * Runs the personal scene screen, where the user watches their Noemon and can enter with an avatar
 * to call it, share care moments, rename or restyle the place, and read the day's log. The whole
 * view tree is built in code, and a SceneView draws the scene. While the activity is resumed, a
 * repeating pulse fetches "/api/world/life" every four seconds. Each reply goes through accept(),
 * which drops snapshots with an older revision and then updates the labels, the need meters and
 * the scene. User actions go through act(), which lets only one request run at a time via the busy
 * flag, and controls() recomputes every button after each change of data, busy or scene state.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public class SceneActivity extends Activity {
	/**
	 * One client serves every fetch and action, and onDestroy closes it.
	 */
	private final NoemonApi api = new NoemonApi();
	/**
	 * Runs on the main looper, so pulse callbacks and the views they touch stay on the UI thread.
	 */
	private final Handler clock = new Handler(Looper.getMainLooper());
	private final Runnable pulse = this::poll;
	/**
	 * Index 0 is energy, 1 is satiety and 2 is joy, in the same order as the keys and captions
	 * used in onCreate and accept.
	 */
	private final TextView[] needLabels = new TextView[3];
	private final ProgressBar[] needBars = new ProgressBar[3];

	private SceneView scene;
	private TextView title, kicker, needs, activity, status, thought, moment, mode;
	private LinearLayout footer, header, suggestion, needMeters;
	private Button enter, call, interact, customize, approach, more, suggestedCare;
	private TextView suggestionKicker, suggestionTitle;
	/**
	 * Holds the latest accepted snapshot. It is null until the first successful reply, and most
	 * actions return early while it is null.
	 */
	private org.json.JSONObject data;
	/**
	 * Holds the one dialog currently shown; show() dismisses any earlier one before replacing it.
	 */
	private AlertDialog sheet;
	private ChallengeInbox inbox;
	/**
	 * busy is set while an act() request is in flight, refreshing while a poll request is in
	 * flight, resumed between onResume and onPause, and initial until the first successful
	 * refresh.
	 */
	private boolean busy, refreshing, resumed, initial = true;

	/**
	 * Stacks the header, the scene viewport with its overlays, the details, the suggestion card
	 * and the footer in one vertical column. It ends with controls(), so the buttons start
	 * disabled while data is still null.
	 */
	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		LinearLayout root = column();
		root.setBackgroundColor(0xFF081E2B);

		header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(12), dp(6), dp(12), dp(6));
		LinearLayout words = column();
		kicker = label("ENTREMAREA · TU RINCÓN DEL MUNDO", 10, 0xFF87EFD8);
		words.addView(kicker);
		title = label("Escenarios vivos", 18, 0xFFEEFBFF);
		title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		words.addView(title);
		header.addView(words, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button avatarButton = button("Avatar", () -> startActivity(new Intent(this, AvatarActivity.class)));
		avatarButton.setTextSize(14);
		header.addView(avatarButton, new LinearLayout.LayoutParams(dp(80), dp(44)));
		Button close = button("×", this::finish); close.setContentDescription("Cerrar escenarios");
		header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
		root.addView(header);

		FrameLayout viewport = new FrameLayout(this);
		scene = new SceneView(this);
		// Tapping the pet in the scene opens the same sheet as the Juntos button.
		scene.petSelected = this::interact;
		viewport.addView(scene, new FrameLayout.LayoutParams(-1, -1));
		mode = label("Observando · vida cotidiana", 11, 0xFFCCFFF1);
		mode.setPadding(dp(10), dp(7), dp(10), dp(7));
		mode.setBackground(NoemonUi.surface(this, 0xDE061D2A, 0x0066FFFF, 18));
		FrameLayout.LayoutParams modePosition = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP);
		modePosition.setMargins(dp(10), dp(10), dp(10), 0);
		viewport.addView(mode, modePosition);
		// The empty action is a placeholder; the listener set on the next lines replaces it.
		Button zoom = button("Acercar", () -> {}); zoom.setTextSize(14);
		zoom.setContentDescription("Acercar cámara");
		// toggleCamera returns whether the close view is now on, and the label then offers the
		// opposite view.
		zoom.setOnClickListener(v -> { boolean closeCamera = scene.toggleCamera(); zoom.setText(closeCamera ? "Panorama" : "Acercar"); zoom.setContentDescription(closeCamera ? "Cámara panorámica" : "Acercar cámara"); });
		FrameLayout.LayoutParams zoomPosition = new FrameLayout.LayoutParams(dp(98), dp(44), Gravity.END | Gravity.TOP);
		zoomPosition.setMargins(0, dp(7), dp(7), 0); viewport.addView(zoom, zoomPosition);
		// The tap does nothing unless data exists, no action is running, the avatar has entered
		// and no care moment is pending.
		approach = button("Acercarme", () -> { if (!busy && data != null && scene.entered && !scene.carePending()) { scene.approachPet(); status.setText("Tu avatar se acerca. Toca a tu Noemon para compartir un momento."); } });
		approach.setContentDescription("Acercar mi avatar a mi Noemon"); approach.setTextSize(14);
		FrameLayout.LayoutParams approachP = new FrameLayout.LayoutParams(dp(115), dp(44), Gravity.START | Gravity.TOP); approachP.setMargins(dp(10), dp(52), 0, 0); viewport.addView(approach, approachP);
		moment = label("", 14, 0xFFD9FFF0); moment.setPadding(dp(14), dp(8), dp(14), dp(8)); moment.setGravity(Gravity.CENTER);
		moment.setBackground(NoemonUi.surface(this, 0xE8082437, 0x6087EFD8, 14)); moment.setVisibility(View.GONE);
		FrameLayout.LayoutParams momentPosition = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP); momentPosition.topMargin = dp(60); viewport.addView(moment, momentPosition);
		// Empty text hides the banner. Texts starting with "Se acerca" or "Guardando" only show in
		// the banner. Any other text is also copied to the activity line and picks a thought from
		// the current care kind; for example, kind "rest" gives the resting line, and an unknown
		// or missing kind gives the default line.
		scene.momentChanged = text -> {
			moment.setText(text); moment.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
			if (!text.isEmpty() && !text.startsWith("Se acerca") && !text.startsWith("Guardando")) {
				// care stays null when there is no snapshot or the snapshot has no life object.
				activity.setText(text); org.json.JSONObject care = data == null ? null : data.optJSONObject("life") == null ? null : data.optJSONObject("life").optJSONObject("care");
				String kind = care == null ? "" : care.optString("kind");
				thought.setText("feed".equals(kind) ? "¡Qué rico! Me gusta compartir contigo." : "play".equals(kind) ? "¡A ver si sigues mi ritmo!" : "rest".equals(kind) ? "Me quedo aquí a tu lado un momento." : "Me gusta que estés aquí conmigo.");
			}
		};
		thought = label("", 14, 0xFFEFFFFF); thought.setGravity(Gravity.CENTER); thought.setMaxLines(2);
		thought.setPadding(dp(12), dp(8), dp(12), dp(8)); thought.setBackground(NoemonUi.surface(this, 0xE8061E2D, 0x4AC4FFF6, 16));
		FrameLayout.LayoutParams thoughtPosition = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); thoughtPosition.setMargins(dp(14), 0, dp(14), dp(12));
		viewport.addView(thought, thoughtPosition);
		// Zero height with weight 1 lets the viewport take all vertical space left by the other
		// rows.
		root.addView(viewport, new LinearLayout.LayoutParams(-1, 0, 1));

		LinearLayout details = column(); details.setPadding(dp(12), dp(5), dp(12), 0);
		activity = label("Conectando con tu mundo…", 14, 0xFFEFFFFF); activity.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
		details.addView(activity);
		needs = label("", 11, 0xFFAEE4D8); details.addView(needs);
		status = label("Tu escenario es privado. La aldea compartida está en Más opciones.", 11, 0xFFB9D7DF);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); details.addView(status);
		root.addView(details);

		needMeters = new LinearLayout(this);
		String[] captions = {"Energía", "Alimento", "Ánimo"};
		for (int i = 0; i < 3; i++) {
			// Only the first two meters get 10dp right padding, which spaces the three columns
			// apart.
			LinearLayout metric = column(); metric.setPadding(0, dp(2), dp(i < 2 ? 10 : 0), dp(3));
			needLabels[i] = label(captions[i] + " —", 13, 0xFFC2D9E3); metric.addView(needLabels[i]);
			needBars[i] = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); needBars[i].setMax(100);
			needBars[i].setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF2B4753)); needBars[i].setContentDescription(captions[i]);
			metric.addView(needBars[i], new LinearLayout.LayoutParams(-1, dp(8)));
			needMeters.addView(metric, new LinearLayout.LayoutParams(0, -2, 1));
		}
		// Index 1 places the meters right under the activity label. The plain needs text is hidden
		// because the meters show the same values.
		details.addView(needMeters, 1); needs.setVisibility(View.GONE);

		suggestion = new LinearLayout(this); suggestion.setGravity(Gravity.CENTER_VERTICAL);
		suggestion.setPadding(dp(12), dp(6), dp(12), dp(6));
		suggestion.setBackground(NoemonUi.surface(this, 0xFF153D40, 0xFF47716F, 14));
		LinearLayout suggestionWords = column();
		suggestionKicker = label("UN MOMENTO JUNTOS", 11, 0xFF91E9D0); suggestionWords.addView(suggestionKicker);
		suggestionTitle = label("Conociendo sus necesidades…", 14, 0xFFEFFFF9); suggestionWords.addView(suggestionTitle);
		suggestion.addView(suggestionWords, new LinearLayout.LayoutParams(0, -2, 1));
		suggestedCare = button("Entrar", this::suggestedCare); suggestedCare.setTextSize(14); suggestedCare.setTextColor(0xFF082C36); suggestedCare.setBackground(NoemonUi.surface(this, 0xFF8CF0D5, 0xFF8CF0D5, 12)); suggestedCare.setPadding(dp(9), dp(4), dp(9), dp(4)); suggestedCare.setMinHeight(dp(44));
		suggestion.addView(suggestedCare, new LinearLayout.LayoutParams(dp(124), -2));
		LinearLayout.LayoutParams suggestionP = new LinearLayout.LayoutParams(-1, -2); suggestionP.setMargins(dp(12), dp(4), dp(12), dp(4));
		root.addView(suggestion, suggestionP);

		footer = new LinearLayout(this); footer.setPadding(dp(7), dp(5), dp(7), dp(12));
		enter = button("Entrar", this::toggle);
		call = button("Llamar", this::call);
		interact = button("Juntos", this::interact);
		customize = button("Lugar", this::choose);
		more = button("•••", this::more); more.setContentDescription("Más opciones del mundo");
		Button[] buttons = {enter, call, interact, customize, more};
		for (Button b : buttons) {
			b.setSingleLine(true); b.setPadding(dp(2), 0, dp(2), 0);
			// Text shrinks from 14 to 12 sp in 1 sp steps.
			b.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_SP);
			// The more button has a fixed 38dp width and weight 0, and the other four split the
			// remaining width equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(b == more ? dp(38) : 0, dp(48), b == more ? 0 : 1);
			lp.setMargins(dp(2), 0, dp(2), 0); footer.addView(b, lp);
		}
		root.addView(footer); setContentView(root); compact(); controls(); ImmersiveMode.apply(this);
	}

	/**
	 * Applies a server snapshot to the views and the scene, then refreshes the controls.
	 */
	void accept(org.json.JSONObject next) {
		// Ignore snapshots older than the one already shown.
		if (data != null && next.optInt("revision") < data.optInt("revision")) return;
		// Read before data is replaced, so the end of a care moment can be detected below.
		boolean wasSharing = data != null && data.optJSONObject("life") != null && data.optJSONObject("life").optJSONObject("care") != null;
		data = next;
		// The new snapshot is stored, but without a life object no view is updated.
		org.json.JSONObject life = data.optJSONObject("life"); if (life == null) return;
		org.json.JSONObject place = life.optJSONObject("scene");
		title.setText(place == null ? "Escenarios vivos" : place.optString("name"));
		activity.setText(life.optString("activity")); thought.setText(life.optString("thought"));
		thought.setVisibility(thought.getText().length() > 0 ? View.VISIBLE : View.GONE);
		String[] keys = {"energy", "satiety", "joy"}, captions = {"Energía", "Alimento", "Ánimo"};
		for (int i = 0; i < 3; i++) {
			// A missing need defaults to 100 before CareGuide.value turns it into the shown
			// integer.
			int n = CareGuide.value(life.optDouble(keys[i], 100));
			needLabels[i].setText(captions[i] + " " + n + "%"); needBars[i].setProgress(n);
			// Values under 40 get the amber tint, so 39 is amber and 40 is green.
			needBars[i].setProgressTintList(android.content.res.ColorStateList.valueOf(n < 40 ? 0xFFFFD28C : 0xFF86EACB));
		}
		scene.accept(next);
		// Shown only when the previous snapshot had a care object and the scene no longer reports
		// a pending moment.
		if (wasSharing && !scene.carePending()) status.setText("Momento terminado. Consulta los recuerdos en Más opciones.");
		controls();
	}

	/**
	 * Derives every button's state and text from data, busy, scene.entered and
	 * scene.carePending(), so it can be called after any change. It returns early while the footer
	 * buttons do not exist yet.
	 */
	private void controls() {
		if (enter == null) return;
		for (Button b : new Button[]{enter, customize, more}) b.setEnabled(data != null && !busy);
		// Calling needs an entered avatar and no pending moment. Interacting stays enabled during
		// a moment so its sheet can be reopened.
		call.setEnabled(data != null && !busy && scene.entered && !scene.carePending()); interact.setEnabled(data != null && !busy && scene.entered);
		interact.setText(scene.carePending() ? "Momento" : "Juntos");
		enter.setText(scene.entered ? "Observar" : "Entrar"); mode.setText(scene.entered ? "Contigo" : "Observando");
		approach.setVisibility(scene.entered && !scene.carePending() ? View.VISIBLE : View.GONE); approach.setEnabled(data != null && !busy);
		CareGuide.Advice advice = CareGuide.suggest(data == null ? null : data.optJSONObject("life"));
		suggestionTitle.setText(data == null ? "Conociendo sus necesidades…" : scene.carePending() ? "Compartiendo un momento contigo" : advice.title);
		suggestedCare.setText(!scene.entered ? "Entrar juntos" : scene.carePending() ? "Ver momento" : advice.button);
		suggestedCare.setEnabled(data != null && !busy);
	}

	/**
	 * Fetches the world with a null body. It skips when an action is in flight, another fetch is
	 * pending or the activity is paused.
	 */
	private void refresh() {
		if (busy || refreshing || !resumed) return; refreshing = true;
		// The callback may arrive after finish, so it checks that the activity is still alive
		// before touching any view.
		api.request("/api/world/life", null, (next, error) -> { refreshing = false; if (isFinishing() || isDestroyed()) return;
			if (next != null) {
				CareNotifications.observed(this, next);
				accept(next);
				// Only the first successful fetch opens the place picker, and only when the
				// snapshot has life but no scene and the activity is still resumed.
				if (initial) {
					initial = false;
					if (next.optJSONObject("life") != null && next.optJSONObject("life").optJSONObject("scene") == null && resumed) choose();
				}
				// Runs after every successful fetch, so a pending notice opens as soon as its
				// conditions are met.
				openCareNotice();
			} else if (!busy) status.setText(error);
			controls();
		});
	}

	/**
	 * Handles an intent launched with the "care_notice" extra. It waits for data, a resumed
	 * activity and no running action.
	 */
	private void openCareNotice() {
		if (getIntent().getBooleanExtra("care_notice", false) && data != null && resumed && !busy) {
			// If the stored owner differs from the intent's care_owner, the extra is dropped and
			// nothing opens.
			if (!CareNotifications.owner(this).equals(getIntent().getStringExtra("care_owner"))) {
				getIntent().removeExtra("care_notice");
				return;
			}
			// The extra is kept while there is no scene, so a later refresh retries.
			if (data.optJSONObject("life") == null || data.optJSONObject("life").optJSONObject("scene") == null) return;
			// Removing the extra first makes the notice open only once. Then the notification is
			// cancelled, the avatar enters if needed and the moment sheet opens.
			getIntent().removeExtra("care_notice");
			CareNotifications.cancel(this);
			if (!scene.entered) toggle();
			interact();
		}
	}

	/**
	 * Removing the pending pulse first keeps at most one scheduled. The chain reschedules every
	 * 4000 ms only while resumed; onResume starts it and onPause stops it.
	 */
	private void poll() { clock.removeCallbacks(pulse); if (!resumed) return; refresh(); clock.postDelayed(pulse, 4000L); }

	/**
	 * Sends one action with the shown revision and copies the keys of extra into the body, where
	 * they overwrite "action" or "revision" if the names clash. On success it applies the reply,
	 * gives haptic feedback for care, shows the saved message and runs done.
	 */
	private void act(String action, org.json.JSONObject extra, Runnable done) {
		// Setting busy and calling controls() before the request disables the buttons while it
		// runs.
		if (busy || data == null) return; busy = true; controls();
		org.json.JSONObject body = NoemonApi.body("action", action);
		try { body.put("revision", data.optInt("revision"));
			if (extra != null) { java.util.Iterator<String> keys = extra.keys();
				while (keys.hasNext()) { String key = keys.next(); body.put(key, extra.get(key)); } }
		} catch (Exception ignored) {}
		api.request("/api/world/life", body, (next, error) -> { busy = false; if (isFinishing() || isDestroyed()) return;
			if (next != null) { accept(next); if ("care".equals(action)) scene.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				status.setText("Guardado en tu cuenta · compartido entre web y APK.");
				if (done != null) done.run();
			} else { status.setText(error); api.request("/api/world/life", null, (fresh, freshError) -> { if (!isFinishing() && !isDestroyed() && fresh != null) accept(fresh); }); }
			controls();
		});
	}

	private void toggle() {
		// Flips the avatar between entered and observing; it needs a snapshot first.
		if (data == null) return; scene.enterAvatar(!scene.entered); controls();
		status.setText(scene.entered ? "Toca el suelo para caminar. Llámalo y vendrá hasta ti." : "Tu Noemon sigue su rutina. Entra cuando quieras acompañarlo.");
	}

	/**
	 * Wraps the avatar position from the scene as x and y, which call and care send as the
	 * location.
	 */
	private org.json.JSONObject point() { float[] p = scene.avatarPosition(); org.json.JSONObject body = NoemonApi.body("x", p[0]); try { body.put("y", p[1]); } catch (Exception ignored) {} return body; }
	private void call() { if (scene.entered) act("call", point(), null); }
	/**
	 * The suggestion button acts on the state. Outside the scene it enters, during a moment it
	 * opens the moment sheet, and otherwise it freezes the avatar and sends care aimed at
	 * CareGuide's suggested action.
	 */
	private void suggestedCare() {
		if (data == null || busy) return;
		if (!scene.entered) { toggle(); return; }
		if (scene.carePending()) { interact(); return; }
		scene.freezeAvatar();
		org.json.JSONObject extra = point(); try { extra.put("target", CareGuide.suggest(data.optJSONObject("life")).action); } catch (Exception ignored) {}
		act("care", extra, null);
	}

	/**
	 * Shows one of two sheets. During a moment it shows an explanation and a button that sends
	 * "cancel-care". Otherwise it shows the current thought and four care buttons, each mapped by
	 * index to the target in actions.
	 */
	private void interact() {
		if (data == null || !scene.entered) return; LinearLayout panel = panel();
		if (scene.carePending()) {
			panel.addView(label("Tu Noemon se acercará y compartirá la actividad contigo. Los beneficios se guardan al terminar.", 16, 0xFFC4E0E3));
			panel.addView(button("Terminar momento", () -> act("cancel-care", null, () -> { if (sheet != null) sheet.dismiss(); })), new LinearLayout.LayoutParams(-1, dp(48)));
			show("Un momento juntos", panel); return;
		}
		panel.addView(label(data.optJSONObject("life").optString("thought"), 16, 0xFFC4E0E3));
		String[] labels = {"Compartir comida", "Jugar juntos", "Descansar", "Acariciar"};
		String[] actions = {"feed", "play", "rest", "pet"};
		for (int i = 0; i < labels.length; i++) { String action = actions[i];
			// busy is checked here because the sheet's buttons are not updated by controls().
			panel.addView(button(labels[i], () -> { if (busy) return; scene.freezeAvatar();
				org.json.JSONObject extra = point(); try { extra.put("target", action); } catch (Exception ignored) {}
				// The sheet closes only on success; after a failure it stays open with the error
				// in the status line.
				act("care", extra, () -> { if (sheet != null) sheet.dismiss(); });
			}), new LinearLayout.LayoutParams(-1, dp(48)));
		}
		panel.addView(label("Sus necesidades y recuerdos se guardan en tu cuenta.", 12, 0xFFADC9D4)); show("Un rato con tu Noemon", panel);
	}

	/**
	 * Opens the place editor. selected and light are one-element arrays so the click lambdas can
	 * change them.
	 */
	private void choose() {
		if (data == null) return;
		org.json.JSONObject place = data.optJSONObject("life").optJSONObject("scene");
		final int[] selected = {SceneView.index(place == null ? "plaza" : place.optString("id"))};
		// Maps the stored light to index 0 day, 1 sunset or 2 night, the same order as moods and
		// values. For example, "sunset" gives 1, shown as "Atardecer", and no scene gives 0.
		final int[] light = {place != null && "night".equals(place.optString("light")) ? 2 : place != null && "sunset".equals(place.optString("light")) ? 1 : 0};
		LinearLayout panel = panel(); panel.addView(label("Escenarios personales · el mismo mundo en web y APK.", 13, 0xFFC4E0E3));
		// The name is capped at 40 characters and starts as the stored name, or as the default
		// name of the selected scene.
		final EditText name = new EditText(this); name.setTextColor(0xFFEFFFFF); name.setHintTextColor(0xFFB9D7DF); name.setHint("Nombre de tu rincón"); name.setSingleLine(); name.setContentDescription("Nombre de tu rincón"); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)}); name.setText(place == null ? SceneView.NAMES[selected[0]] : place.optString("name"));
		LinearLayout cards = new LinearLayout(this); final Bitmap[] thumbs = new Bitmap[3]; final Button[] choices = new Button[3];
		for (int i = 0; i < 3; i++) { final int chosen = i; LinearLayout card = column(); card.setPadding(dp(3), dp(3), dp(3), dp(3));
			// Thumbnails are loaded each time the editor opens and are recycled when it is
			// dismissed.
			ImageView photo = new ImageView(this); thumbs[i] = VillageView.load(this, SceneView.ART[i], 4); photo.setImageBitmap(thumbs[i]); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); card.addView(photo, new LinearLayout.LayoutParams(-1, dp(72)));
			// Picking a card resets the name field to that scene's default name, replacing any
			// typed name, and highlights only the chosen card.
			choices[i] = button(new String[]{"Plaza", "Cascada", "Refugio"}[i], () -> { selected[0] = chosen; name.setText(SceneView.NAMES[chosen]); for (int j = 0; j < 3; j++) choices[j].setTextColor(j == chosen ? 0xFFF9E390 : 0xFF81F5DC); }); choices[i].setTextColor(i == selected[0] ? 0xFFF9E390 : 0xFF81F5DC); card.addView(choices[i], new LinearLayout.LayoutParams(-1, dp(44))); cards.addView(card, new LinearLayout.LayoutParams(0, -2, 1)); }
		panel.addView(cards); panel.addView(label("Nombre de tu rincón", 12, 0xFFADC9D4)); panel.addView(name);
		String[] moods = {"Día", "Atardecer", "Noche"}, values = {"day", "sunset", "night"};
		Button atmosphere = button("Ambiente · " + moods[light[0]], () -> {});
		// A nested single-choice dialog updates light and the button label, then closes itself.
		atmosphere.setOnClickListener(v -> new AlertDialog.Builder(theme()).setTitle("Ambiente").setSingleChoiceItems(moods, light[0], (d, choice) -> { light[0] = choice; atmosphere.setText("Ambiente · " + moods[choice]); d.dismiss(); }).setNegativeButton("Volver", null).show());
		panel.addView(atmosphere, new LinearLayout.LayoutParams(-1, dp(48)));
		// Sends the scene id, name and light. On success it closes the sheet and, if the avatar is
		// inside, calls enterAvatar(true) again.
		panel.addView(button("Guardar y viajar", () -> { org.json.JSONObject extra = NoemonApi.body("sceneId", SceneView.IDS[selected[0]]); try { extra.put("name", name.getText().toString()).put("light", values[light[0]]); } catch (Exception ignored) {} act("scene", extra, () -> { if (sheet != null) sheet.dismiss(); if (scene.entered) scene.enterAvatar(true); }); }), new LinearLayout.LayoutParams(-1, dp(48)));
		// The listener is set after show(), so it attaches to this sheet. Because show() dismisses
		// the old sheet, opening another dialog from here also recycles the thumbnails.
		show("Un lugar para vivir juntos", panel); sheet.setOnDismissListener(d -> { for (Bitmap bitmap : thumbs) bitmap.recycle(); });
	}

	/**
	 * Offers the shared village, the day's log and notes about the scene; it needs a snapshot
	 * first.
	 */
	private void more() { if (data == null) return; LinearLayout panel = panel();
		panel.addView(button("Ir a la aldea compartida", () -> { if (sheet != null) sheet.dismiss(); startActivity(new Intent(this, VillageActivity.class)); }), new LinearLayout.LayoutParams(-1, dp(48)));
		panel.addView(button("Recuerdos de este día", this::history), new LinearLayout.LayoutParams(-1, dp(48)));
		panel.addView(label("Estos escenarios son personales. En la aldea puedes ver a otros Elegidos que estén conectados.", 14, 0xFFC4E0E3));
		panel.addView(label("Escenario virtual en perspectiva 2.5D. No usa tu cámara. La simulación se actualiza al consultar el mundo.", 12, 0xFFADC9D4)); show("Tu vida en la Entremarea", panel);
	}

	/**
	 * Lists up to 12 entries of life.log in array order, each with its "at" time formatted as
	 * HH:mm. It is reached only from the more sheet, which needs data.
	 */
	private void history() { LinearLayout panel = panel(); org.json.JSONArray entries = data.optJSONObject("life").optJSONArray("log");
		if (entries == null || entries.length() == 0) panel.addView(label("Este lugar todavía espera sus primeras historias.", 15, 0xFFC4E0E3));
		else for (int i = 0; i < Math.min(12, entries.length()); i++) { org.json.JSONObject entry = entries.optJSONObject(i); panel.addView(label(DateFormat.format("HH:mm", entry.optLong("at")) + " · " + entry.optString("text"), 15, 0xFFC4E0E3)); }
		show("Recuerdos cotidianos", panel); }
	/**
	 * Wraps the content in a ScrollView and replaces any open sheet.
	 */
	private void show(String name, LinearLayout content) { if (sheet != null) sheet.dismiss(); ScrollView scroll = new ScrollView(this); scroll.addView(content);
		sheet = new AlertDialog.Builder(theme()).setTitle(name).setView(scroll).setNegativeButton("Volver al escenario", null).create();
		// The background is set after show(), when the dialog window exists.
		sheet.show(); if (sheet.getWindow() != null) sheet.getWindow().setBackgroundDrawable(NoemonUi.surface(this, 0xFF0B2538, 0xFF4D7B83, 20)); }
	/**
	 * In landscape it hides the kicker, the meters and the suggestion kicker, tightens the padding
	 * and limits the status to one line. Portrait restores them.
	 */
	private void compact() { boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; kicker.setVisibility(landscape ? View.GONE : View.VISIBLE); needMeters.setVisibility(landscape ? View.GONE : View.VISIBLE); suggestionKicker.setVisibility(landscape ? View.GONE : View.VISIBLE); suggestion.setPadding(dp(12), dp(landscape ? 2 : 6), dp(12), dp(landscape ? 2 : 6)); header.setPadding(dp(12), dp(landscape ? 0 : 6), dp(12), dp(landscape ? 0 : 6)); footer.setPadding(dp(7), dp(landscape ? 2 : 5), dp(7), dp(landscape ? 3 : 12)); status.setMaxLines(landscape ? 1 : 2); }
	@Override public void onConfigurationChanged(Configuration config) { super.onConfigurationChanged(config); compact(); }
	/**
	 * resumed must be set before poll(), because refresh() does nothing while paused. The inbox is
	 * created once and resumed on each return.
	 */
	@Override protected void onResume() { super.onResume(); resumed = true; if (scene != null) { scene.active = true; scene.invalidate(); } if (inbox == null) inbox = new ChallengeInbox(this); inbox.resume(); poll(); ImmersiveMode.apply(this); }
	@Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) ImmersiveMode.apply(this); }
	/**
	 * Clearing resumed and removing the pulse stops polling. A fetch already in flight still
	 * returns, but the next one is refused.
	 */
	@Override protected void onPause() { resumed = false; if (scene != null) scene.active = false; if (inbox != null) inbox.pause(); clock.removeCallbacks(pulse); super.onPause(); }
	/**
	 * Clears every pending callback and releases the client, the inbox, the open sheet and the
	 * scene.
	 */
	@Override protected void onDestroy() { clock.removeCallbacksAndMessages(null); api.close(); if (inbox != null) inbox.close(); if (sheet != null) sheet.dismiss(); if (scene != null) scene.release(); super.onDestroy(); }
	private ContextThemeWrapper theme() { return new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog_Alert); }
	private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
	private LinearLayout panel() { LinearLayout p = column(); p.setPadding(dp(14), dp(6), dp(14), dp(10)); return p; }
	private Button button(String text, Runnable action) { return NoemonUi.button(this, text, action); }
	private TextView label(String text, int size, int color) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(3), 0, dp(3)); return view; }
	private int dp(int value) { return NoemonUi.dp(this, value); }
}
