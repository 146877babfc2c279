/*
 * Builds a card for one combo: a title, a source line, a row of equal-width steps (each a step
 * number, an arrow icon or coloured key tile, and a Spanish caption), a hint line and a button.
 * The button starts a timed demo that highlights one step every 850 ms through the advance
 * runnable. The field playing holds the highlighted index, or -1 when idle, and stopDemo resets
 * the highlight, the button text and the hint. Detaching from the window stops the demo so no
 * callback stays posted.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

final class ComboGuideView extends LinearLayout {
  private static final int MINT = 0xFF78F3D1, TEXT = 0xFFF0F8FF, MUTED = 0xFFA7C1CE;
  private final ArrayList<View> steps = new ArrayList<>();
  private final ArrayList<String> labels = new ArrayList<>();
  /**
   * playing is the index of the highlighted step during a demo and -1 when none runs; the click
   * listener and advanceDemo both branch on it.
   */
  private final TextView hint; private final Button demo; private int playing = -1;

  ComboGuideView(Context context, String name, JSONArray sequence, String source) {
    super(context); setOrientation(VERTICAL); setPadding(dp(12), dp(12), dp(12), dp(10));
    setBackground(surface(0xFF0D2736, 0xFF315362, 16));
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the card spans the full width and its height
    // wraps its content.
    LayoutParams container=new LayoutParams(-1,-2); container.setMargins(0,dp(8),0,dp(4)); setLayoutParams(container);
    addView(text(name, 18, TEXT, true));
    TextView meta = text(source, 14, 0xFFFFD581, false); meta.setPadding(0,dp(2),0,dp(8)); addView(meta);
    LinearLayout row=new LinearLayout(context); row.setBaselineAligned(false);
    // A null sequence yields an empty row; steps and labels then stay empty and the button click
    // does nothing.
    for(int i=0; sequence != null && i < sequence.length(); i++) {
      // labels is filled in the same order as steps, so index i in both refers to the same step.
      String token = sequence.optString(i); String label=label(token); labels.add(label);
      LinearLayout step=new LinearLayout(context); step.setOrientation(VERTICAL); step.setGravity(Gravity.CENTER);
      step.setPadding(dp(2), dp(6), dp(2), dp(5));
      // The whole step is announced as one item; symbol and caption are marked not important below
      // so their text is not read twice.
      step.setContentDescription("Paso " + (i+1) + ": " + label); step.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
      TextView number = text("PASO " + (i+1), 11, MUTED, true); step.addView(number);
      View symbol;
      // Arrow tokens are drawn by DirectionIcon; any other token is shown as its own text on a
      // coloured key tile.
      if (isDirection(token)) symbol = new DirectionIcon(context, token);
      else {
        TextView key = text(token, 22, TEXT, true);
        symbol = key;
        key.setGravity(Gravity.CENTER);
        key.setBackground(surface(keyColor(token), 0x4478F3D1, 14));
      }
      symbol.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      LayoutParams symbolParams = new LayoutParams(dp(46), dp(46)); symbolParams.setMargins(0,dp(4),0,dp(4));
      step.addView(symbol, symbolParams);
      TextView caption = text(label, 14, TEXT, true); caption.setGravity(Gravity.CENTER);
      caption.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      step.addView(caption, new LayoutParams(-1, -2));
      // Width 0 with weight 1 gives every step an equal share of the row, e.g. four steps each
      // take a quarter.
      LayoutParams stepParams = new LayoutParams(0, -1, 1); stepParams.setMargins(dp(2),0,dp(2),0); row.addView(step, stepParams);
      steps.add(step);
    }
    addView(row, new LayoutParams(-1, -2));
    hint = text("Sigue los pasos de izquierda a derecha", 13, MUTED, false); hint.setPadding(0,dp(8),0,dp(6));
    // A polite live region lets screen readers announce each hint change as the demo advances.
    hint.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE); addView(hint);
    demo = new Button(context); demo.setText("Ver secuencia"); demo.setTextSize(14); demo.setAllCaps(false);
    demo.setTextColor(MINT); demo.setPadding(dp(6),0,dp(6),0); demo.setMinHeight(dp(44));
    demo.setMinimumHeight(dp(44)); demo.setBackground(surface(0xFF102F3D, 0xFF315362, 10));
    demo.setContentDescription("Ver demostración de " + name);
    // A click while playing stops the demo; otherwise, if there are steps, it highlights step 0
    // and schedules the next advance after 850 ms.
    demo.setOnClickListener(v -> {
      if(playing >= 0) stopDemo(false);
      else if(!steps.isEmpty()) { playing = 0; renderStep(); postDelayed(advance, 850); }
    });
    addView(demo, new LayoutParams(-1, -2));
  }

  /**
   * Any token that is not one of the four arrows becomes "Botón " plus the token, and isButton
   * relies on that prefix.
   */
  static String label(String token) {
    return switch(token) {
      case "↑" -> "Arriba";
      case "↓" -> "Abajo";
      case "←" -> "Izquierda";
      case "→" -> "Derecha";
      default -> "Botón " + token;
    };
  }
  static boolean isDirection(String token) {
    return "↑".equals(token) || "↓".equals(token) || "←".equals(token) || "→".equals(token);
  }
  /**
   * Joins the labels with " · ", e.g. ["↓","→","A"] gives "Abajo · Derecha · Botón A".
   */
  static String description(JSONArray sequence) {
    StringBuilder value = new StringBuilder();
    for(int i=0; sequence != null && i<sequence.length(); i++) {
      if(i>0) value.append(" · ");
      value.append(label(sequence.optString(i)));
    }
    return value.toString();
  }

  /**
   * A single Runnable instance is kept so removeCallbacks in stopDemo cancels exactly what
   * postDelayed scheduled.
   */
  private final Runnable advance = this::advanceDemo;
  private void advanceDemo() {
    // With 3 steps, playing goes 0, 1, 2, then 3 reaches the size and stopDemo(true) shows the
    // completion message, about 3 × 850 ms after the click.
    playing++; if(playing >= steps.size()) stopDemo(true);
    else { renderStep(); postDelayed(advance, 850); }
  }
  private void renderStep() {
    // Only the current step gets the bordered background; clearing all others removes the previous
    // highlight.
    for(int i=0;i<steps.size();i++) steps.get(i).setBackground(i == playing ? surface(0xFF193F49, MINT, 12) : null);
    demo.setText("Detener demostración");
    hint.setText("Paso " + (playing+1) + ": " +
      (isButton(playing) ? "pulsa " : "mueve la palanca hacia ") + labels.get(playing));
  }
  /**
   * Decides the hint wording: button labels get "pulsa", arrow labels get "mueve la palanca
   * hacia".
   */
  private boolean isButton(int index) { return labels.get(index).startsWith("Botón "); }
  private void stopDemo(boolean completed) {
    removeCallbacks(advance); playing = -1;
    for(View step : steps) step.setBackground(null);
    demo.setText("Ver secuencia");
    hint.setText(completed ? "¡Ese es el orden! Pruébalo en la arena." : "Sigue los pasos de izquierda a derecha");
  }
  /**
   * Cancels the pending advance so the runnable does not keep firing after the view leaves the
   * window.
   */
  @Override protected void onDetachedFromWindow() { stopDemo(false); super.onDetachedFromWindow(); }

  private int keyColor(String key) {
    return switch(key) {
      case "A" -> 0xFF973446; case "B" -> 0xFF8E691B; case "X" -> 0xFF295591;
      case "Y" -> 0xFF267155; case "L" -> 0xFF65508C; default -> 0xFF85563A;
    };
  }
  private TextView text(String text, int size, int color, boolean bold) {
    TextView value = new TextView(getContext()); value.setText(text); value.setTextSize(size);
    value.setTextColor(color);
    value.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
    value.setIncludeFontPadding(false); return value;
  }
  private GradientDrawable surface(int color, int stroke, int radius) {
    GradientDrawable value = new GradientDrawable(); value.setColor(color);
    value.setCornerRadius(dp(radius)); value.setStroke(dp(1), stroke); return value;
  }
  /**
   * Converts dp to pixels, e.g. 12 dp at density 2.0 becomes 24 px, rounded to the nearest
   * integer.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  private static final class DirectionIcon extends View {
    private final String token;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    DirectionIcon(Context context, String token) { super(context); this.token = token; }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Shapes are laid out in a 48-unit square centred on the origin and scaled by the smaller
      // side, so the circle stays round in a non-square view.
      float scale = Math.min(getWidth(), getHeight());
      canvas.save();
      canvas.translate(getWidth() / 2f, getHeight() / 2f);
      canvas.scale(scale / 48f, scale / 48f);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFF173D4C);
      canvas.drawCircle(0, 0, 22, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1);
      paint.setColor(0xFF47798B);
      canvas.drawCircle(0, 0, 22, paint);
      // The arrow path points right; rotate it for the other directions.
      float rotation = "↑".equals(token) ? -90 : "↓".equals(token) ? 90
        : "←".equals(token) ? 180 : 0;
      canvas.rotate(rotation);
      arrow.reset();
      // The arrow's shaft runs from x -11 to 2 and its head tips at x 14, staying inside the
      // radius-22 circle.
      arrow.moveTo(-11, -4); arrow.lineTo(2, -4); arrow.lineTo(2, -11);
      arrow.lineTo(14, 0); arrow.lineTo(2, 11); arrow.lineTo(2, 4);
      arrow.lineTo(-11, 4); arrow.close();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(MINT);
      canvas.drawPath(arrow, paint);
      canvas.restore();
    }
  }
}
