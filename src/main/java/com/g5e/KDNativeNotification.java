/*
 * schedule stores each entry as a JSON array under a random UUID in the private preferences file
 * "KDNativeNotification", then sets an RTC wakeup alarm whose broadcast comes back to this class.
 * onReceive removes the entry and posts the notification, and a tap launches the app. The UUID's
 * hash code serves as the request code of both PendingIntents and as the notification id.
 */
package com.g5e;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A local notification: scheduled entries are kept in SharedPreferences until their alarm fires,
 * when the receiver posts them; a tap opens the launcher with the entry as extras.
 */
public class KDNativeNotification extends BroadcastReceiver {
  private static final String PREFERENCES = "KDNativeNotification";

  private final Context m_Context;

  /**
   * The system creates broadcast receivers through a public no-argument constructor. On such an
   * instance m_Context stays null, so only onReceive can be used on it.
   */
  public KDNativeNotification() {
    m_Context = null;
  }

  KDNativeNotification(Context context, long handle) {
    m_Context = context;
  }

  public void schedule(long timeMillis, String title, String message) {
    String id = UUID.randomUUID().toString();
    // For example, time 5000, title "A" and message "B" are stored as [5000,"A","B"].
    String entry = new JSONArray().put(timeMillis).put(title).put(message).toString();
    m_Context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(id, entry).apply();

    Intent intent = new Intent(m_Context, KDNativeNotification.class)
        .putExtra("KD_NOTIFICATION_ID", id)
        .putExtra("KD_NOTIFICATION_TITLE", title)
        .putExtra("KD_NOTIFICATION_MESSAGE", message);
    // The id's hash code is the request code. PendingIntents with different request codes are kept
    // apart, so entries whose hashes differ get separate alarms.
    PendingIntent alarm = PendingIntent.getBroadcast(
        m_Context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager am = (AlarmManager) m_Context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP reads timeMillis as wall-clock milliseconds since the epoch and wakes the device
    // when the alarm fires.
    am.set(AlarmManager.RTC_WAKEUP, timeMillis, alarm);
  }

  /** The scheduled entries, each as {time in milliseconds, title, message}. */
  static Object[] queryScheduledNotifications(Context context) {
    List<Object> result = new ArrayList<Object>();
    // Every value in this preferences file is read as an entry. One that does not parse as a JSON
    // array with three items is logged and skipped.
    for (Map.Entry<String, ?> entry :
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getAll().entrySet()) {
      try {
        JSONArray values = new JSONArray(entry.getValue().toString());
        // getString turns the stored time number into its decimal text, so all three fields come
        // back as strings.
        result.add(new String[] {values.getString(0), values.getString(1), values.getString(2)});
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // The order follows the preferences map and is not sorted by time.
    return result.toArray();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String id = intent.getStringExtra("KD_NOTIFICATION_ID");
    // The entry is removed first, so it no longer shows in queryScheduledNotifications once its
    // alarm has fired.
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(id).apply();

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder builder;
    // From API 26 a notification needs a channel. Creating the same channel id again on later
    // broadcasts leaves the existing channel in place.
    if (Build.VERSION.SDK_INT >= 26) {
      nm.createNotificationChannel(
          new NotificationChannel(PREFERENCES, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(context, PREFERENCES);
    } else {
      builder = new Notification.Builder(context);
    }

    // The launch intent copies all of this broadcast's extras, so the started activity can tell
    // which entry was tapped.
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    launch.putExtras(intent);
    builder.setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(intent.getStringExtra("KD_NOTIFICATION_TITLE"))
        .setContentText(intent.getStringExtra("KD_NOTIFICATION_MESSAGE"))
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(
            context, id.hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // A later notification posted with the same id replaces this one.
    nm.notify(id.hashCode(), builder.build());
  }
}
