/*
 * Builds its screen in code: a title row with a close button, two explanatory texts, a switch and
 * a status line. The switch starts from CareNotifications.enabled, writes each change back through
 * setEnabled and asks for the permission when turned on; describe keeps the status line in step
 * with the switch.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Says what the care notices are and turns them on or off on this device. Turning them on asks
 * for the notification permission where Android 13 or later needs it; a refusal turns them off.
 */
public final class CareNotificationActivity extends Activity {
  private Switch toggle;
  private TextView status;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout root = column(); root.setBackgroundColor(0xFF081F2B);
    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(16), dp(10), dp(10), dp(4));
    top.addView(text("♡ Avisos de mi Noemon", 22, 0xFFEFFCF8), new LinearLayout.LayoutParams(0, -2, 1));
    top.addView(NoemonUi.button(this, "×", this::finish), new LinearLayout.LayoutParams(dp(44), dp(44)));
    root.addView(top);
    LinearLayout body = column(); body.setPadding(dp(16), dp(6), dp(16), dp(16));
    body.addView(text("Cuando tu Noemon necesite comer, descansar o jugar, te llegará un aviso. Al tocarlo vuelves a tu escenario para cuidarlo juntos.", 16, 0xFFC4E0E3));
    body.addView(text("Solo hay un aviso a la vez y desaparece cuando ya no necesita nada. Esta preferencia se guarda en este dispositivo.", 14, 0xFFA4BCCB));
    toggle = new Switch(this); toggle.setText("Recibir avisos de cuidado"); toggle.setTextSize(17); toggle.setTextColor(0xFF78F3D1);
    // The saved state is set before the listener is attached, so opening the screen neither writes
    // the preference nor asks for permission.
    toggle.setMinHeight(dp(56)); toggle.setChecked(CareNotifications.enabled(this));
    toggle.setOnCheckedChangeListener((button, on) -> {
      CareNotifications.setEnabled(this, on);
      // ask does nothing below Android 13 or when the permission is already granted; the answer
      // arrives in onRequestPermissionsResult.
      if (on) CareNotifications.ask(this);
      describe();
    });
    body.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
    // A polite live region lets screen readers announce each new status text.
    status = text("", 14, 0xFFB9D7DF); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(status);
    describe();
    ScrollView scroll = new ScrollView(this); scroll.addView(body);
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root); ImmersiveMode.apply(this);
  }

  @Override protected void onResume() { super.onResume(); ImmersiveMode.apply(this); }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // Other requests and grants leave everything as it is; an empty result, as when the prompt is
    // dismissed, counts as a refusal.
    if (request != CareNotifications.PERMISSION_REQUEST || (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)) return;
    // Unchecking runs the listener, which turns the notices off and calls describe; the
    // explanation on the next line then replaces describe's text.
    toggle.setChecked(false);
    status.setText("Android no permite notificaciones de Noemon. Puedes permitirlas en los ajustes del sistema y volver a activarlas aquí.");
  }

  private void describe() {
    status.setText(toggle.isChecked() ? "Avisos activados. Te avisaremos cuando te necesite." : "Avisos desactivados.");
  }

  private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  private TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(4), 0, dp(4)); return view; }
  private int dp(int value) { return NoemonUi.dp(this, value); }
}
