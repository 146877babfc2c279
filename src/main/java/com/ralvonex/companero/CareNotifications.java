package com.ralvonex.companero;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

/**
 * The care notice: one notification, on its own channel, while the companion's life asks for food,
 * rest or play. It is on or off as CareNotificationActivity leaves it, kept on this device.
 */
final class CareNotifications {
  static final String CHANNEL = "noemon_care";
  static final int NOTICE = 4107;
  static final int PERMISSION_REQUEST = 4108;
  /** The permission is asked once per run, so a refusal does not bring the prompt back at every resume. */
  private static boolean asked;

  private CareNotifications() {}

  static boolean enabled(Context context) { return prefs(context).getBoolean("enabled", false); }

  static void setEnabled(Context context, boolean on) {
    prefs(context).edit().putBoolean("enabled", on).apply();
    if (!on) cancel(context);
  }

  /** Called with each "/api/world/life" answer: posts the notice while care is needed, else withdraws it. */
  static void observed(Context context, JSONObject lifeResponse) {
    JSONObject life = lifeResponse == null ? null : lifeResponse.optJSONObject("life");
    if (life == null) return;
    CareGuide.Advice advice = CareGuide.suggest(life);
    if (!enabled(context) || "pet".equals(advice.action)) { cancel(context); return; }
    channel(context);
    Intent open = new Intent(context, SceneActivity.class).putExtra("care_notice", true)
        .putExtra("care_owner", owner(context)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent tap = PendingIntent.getActivity(context, NOTICE, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notice = new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_care_notice)
        .setContentTitle(advice.title).setContentText(advice.button + " en tu escenario")
        .setContentIntent(tap).setAutoCancel(true).setOnlyAlertOnce(true).build();
    manager(context).notify(NOTICE, notice);
  }

  /** The signed-in account's id, as the last sync left it; empty when signed out. */
  static String owner(Context context) {
    JSONObject account = new CloudStateStore(context).account;
    return account == null ? "" : account.optString("id");
  }

  static void cancel(Context context) { manager(context).cancel(NOTICE); }

  static void foreground(Activity activity) {
    channel(activity);
    if (enabled(activity) && !asked) ask(activity);
  }

  /** On Android 13 and later, asks for the notification permission where it is missing. */
  static void ask(Activity activity) {
    if (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
    asked = true;
    activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST);
  }

  private static void channel(Context context) {
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Cuidados de tu Noemon", NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("Avisa cuando tu Noemon necesita comer, descansar o jugar.");
    manager(context).createNotificationChannel(channel);
  }

  private static NotificationManager manager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("noemon_care_notices", Context.MODE_PRIVATE);
  }
}
