/*
 * Builds a scrollable settings dialog with two checkboxes and two sliders, each bound to its own
 * key in the private "ralvonex_audio" preferences file. Each control reads its starting state from
 * that file and writes back on every change, then calls the application's music object to refresh.
 * The optional Runnable lets a caller react once the dialog goes away.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builds the audio dialog from the "ralvonex_audio" preferences. Every toggle or slider change is
 * saved right away and then the music is refreshed, so no save step is needed when the dialog
 * closes.
 */
final class AudioSettings {
  /**
   * Passing null means no dismiss listener is installed.
   */
  static void show(Activity activity) { show(activity, null); }

  static void show(Activity activity, Runnable closed) {
    SharedPreferences prefs = activity.getSharedPreferences("ralvonex_audio", Activity.MODE_PRIVATE);
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // 20 dp becomes pixels, so a density of 2.0 gives 40 px of padding on every side.
    int pad = (int) (20 * activity.getResources().getDisplayMetrics().density); layout.setPadding(pad,pad,pad,pad);
    // These fallbacks apply only while a key is absent: music on at 24%, effects on at 70%.
    toggle(activity,layout,prefs,"music","Música ambiental y de combate",true);
    slider(activity,layout,prefs,"music_volume","Volumen de música",24);
    toggle(activity,layout,prefs,"enabled","Ataques y voces de los Noemones",true);
    slider(activity,layout,prefs,"effects_volume","Volumen de efectos",70);
    TextView note = new TextView(activity); note.setTextColor(0xFFA4BCCB);
    note.setText("La música cambia al entrar en combate y se detiene al salir de la aplicación. Las preferencias se guardan en este dispositivo.");
    layout.addView(note);
    ScrollView scroll = new ScrollView(activity); scroll.addView(layout);
    // The button has no listener, so "Listo" only dismisses the dialog.
    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity,
            android.R.style.Theme_Material_Dialog_Alert)).setTitle("Música y efectos").setView(scroll)
            .setPositiveButton("Listo", null).create();
    // A dismiss listener runs for every way the dialog closes, including the button, back or an
    // outside tap.
    if (closed != null) dialog.setOnDismissListener(value -> closed.run());
    dialog.show();
  }

  /**
   * The cast needs the activity's application to be a NoemonApplication, or it throws
   * ClassCastException.
   */
  private static void refresh(Activity activity) {
    ((NoemonApplication) activity.getApplication()).music.refresh();
  }

  private static void toggle(Activity activity, LinearLayout root, SharedPreferences prefs,
                             String key, String text, boolean fallback) {
    CheckBox box = new CheckBox(activity); box.setText(text); box.setTextColor(0xFFEFF7FF);
    box.setChecked(prefs.getBoolean(key, fallback));
    box.setOnCheckedChangeListener((button, checked) -> {
      // apply() updates the in-memory preferences at once and writes to disk in the background, so
      // a read made in this process after it returns sees the new value.
      prefs.edit().putBoolean(key, checked).apply(); refresh(activity);
    });
    root.addView(box);
  }

  private static void slider(Activity activity, LinearLayout root, SharedPreferences prefs,
                             String key, String text, int fallback) {
    TextView label = new TextView(activity); label.setTextColor(0xFF78F3D1);
    // For example, a stored 24 shows "Volumen de música · 24%".
    int value = prefs.getInt(key, fallback); label.setText(text + " · " + value + "%");
    root.addView(label);
    // The 0..100 range matches the percent shown in the label.
    SeekBar bar = new SeekBar(activity); bar.setMax(100); bar.setProgress(value);
    bar.setContentDescription(text);
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar seek, int next, boolean touch) {
        // Programmatic progress changes are ignored. Only user input persists a value or triggers
        // a refresh.
        if (!touch) return;
        prefs.edit().putInt(key, next).apply(); label.setText(text + " · " + next + "%");
        refresh(activity);
      }
      public void onStartTrackingTouch(SeekBar seek) {}
      public void onStopTrackingTouch(SeekBar seek) {}
    });
    root.addView(bar);
  }
}
