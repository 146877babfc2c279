/*
 * Shows a card with the "self" object from a life payload: temperament and rhythm, the current
 * goal with a progress bar, and the motive. The panel stays hidden until accept receives a payload
 * that contains "self". accept also stores that object in agent. The button then opens a dialog
 * built from the same stored object, with the hobby, two counters and up to eight timestamped
 * memories.
 */
package com.ralvonex.companero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutonomyPanel extends LinearLayout {
  private final TextView title;
  private final TextView goalText;
  private final TextView reasonText;
  private final ProgressBar progress;
  /**
   * Holds the last accepted "self" object, or null while the panel is hidden. accept and details
   * share it.
   */
  private JSONObject agent;

  AutonomyPanel(Context context) {
    super(context);
    setOrientation(VERTICAL);
    int pad = NoemonUi.dp(context, 14);
    setPadding(pad,pad,pad,pad);
    setBackground(NoemonUi.surface(context, 0xFF0A2532, 0xFF356071, 16));
    title = label("", 14, 0xFF99F4DD); addView(title);
    addView(label("SU PROPÓSITO", 12, 0xFF88DFD0));
    goalText = label("",18,0xFFEFF9FF); addView(goalText);
    progress = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
    progress.setProgressTintList(ColorStateList.valueOf(0xFF80EAD0));
    addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, NoemonUi.dp(context,8)));
    reasonText = label("",16,0xFFBED4DF); addView(reasonText);
    addView(NoemonUi.button(context,"Conocer su vida",this::details));
    // The panel starts hidden so no empty card shows before the first accept.
    setVisibility(GONE);
  }

  void accept(JSONObject life) {
    // A null payload and a payload without "self" both clear agent and hide the panel.
    agent = life == null ? null : life.optJSONObject("self");
    setVisibility(agent == null ? GONE : VISIBLE);
    if (agent == null) return;
    JSONObject goal = agent.optJSONObject("goal");
    title.setText(agent.optString("temperament") + " · " + agent.optString("rhythm"));
    // For example, progress 2 of total 3 reads "<title> · 2/3". Missing numbers read as 0 here.
    goalText.setText(goal.optString("title") + " · " + goal.optInt("progress") + "/" + goal.optInt("total"));
    // The max is set before the progress so the value is not clamped against the old max. A
    // missing total gives a bar of 3 steps.
    progress.setMax(goal.optInt("total", 3)); progress.setProgress(goal.optInt("progress"));
    reasonText.setText(agent.optString("motive"));
  }

  private void details() {
    // With no stored agent there is nothing to show, so no dialog opens.
    if (agent == null) return;
    LinearLayout layout = new LinearLayout(getContext()); layout.setOrientation(VERTICAL);
    int pad = NoemonUi.dp(getContext(),18); layout.setPadding(pad,pad,pad,pad);
    layout.addView(label("Disfruta: " + agent.optString("hobby"),17,0xFFEFF9FF));
    layout.addView(label(agent.optInt("completed") + " propósitos cumplidos · " +
            agent.optInt("materials") + " piezas para su hogar",15,0xFF99F4DD));
    JSONArray memories = agent.optJSONArray("memories");
    // At most the first eight entries are listed, so with 12 memories only indices 0 to 7 appear.
    // A missing array adds no rows.
    if (memories != null) for (int i=0;i<Math.min(8, memories.length());i++) {
      JSONObject memory = memories.optJSONObject(i);
      // "at" is read as epoch milliseconds and shown as a time only, in the device's 12- or
      // 24-hour format.
      String when = DateFormat.getTimeFormat(getContext()).format(new Date(memory.optLong("at")));
      layout.addView(label(when + " · " + memory.optString("text"),16,0xFFBED4DF));
    }
    ScrollView scroll = new ScrollView(getContext()); scroll.addView(layout);
    new AlertDialog.Builder(new ContextThemeWrapper(getContext(),
            android.R.style.Theme_Material_Dialog_Alert)).setTitle("Su vida propia")
            .setView(scroll).setPositiveButton("Cerrar", null).show();
  }

  /**
   * setTextSize(int) treats the size as sp. Each label gets 5 dp of vertical padding.
   */
  private TextView label(String text,int size,int color){
    TextView value=new TextView(getContext()); value.setText(text);
    value.setTextSize(size); value.setTextColor(color); value.setPadding(0,NoemonUi.dp(getContext(),5),0,NoemonUi.dp(getContext(),5)); return value;
  }
}
