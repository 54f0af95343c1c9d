package ai.bite.notification;

import ai.bite.biteapp.MainActivity;
import ai.bite.biteapp.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * {@link BroadcastReceiver} which displays system notifications for a {@link Reminder} whose key
 * is carried in the data URI of the {@link PendingIntent} broadcast.
 *
 * These notifications are non-repeating, so after a reminder is delivered it is scheduled again
 * through {@link ReminderManager#scheduleReminder(Reminder)}. On boot or a time zone change all
 * stored reminders are rescheduled.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = NotificationReceiver.class.getSimpleName();
    private static final int CODE_REMINDER = 1;
    private static final String REMINDER_SCHEME = "ai.bite.reminder";

    /**
     * Each key gets its own data URI with path "/" + key. Alarm PendingIntents are matched on
     * their data, so distinct keys give distinct alarms, while the same key always rebuilds a
     * matching one that AlarmManager can replace or cancel.
     */
    public static PendingIntent makePendingIntent(@NonNull Context context,
                                                  @NonNull Reminder reminder) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setData(new Uri.Builder().scheme(REMINDER_SCHEME)
                .path('/' + reminder.key)
                .build());
        return PendingIntent.getBroadcast(context, CODE_REMINDER, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null && intent.getData().getScheme().equals(REMINDER_SCHEME)) {
            // substring(1) drops the leading '/' added in makePendingIntent, so path "/abc" yields
            // key "abc".
            deliverReminder(context, intent.getData().getPath().substring(1));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            // The device rebooted or the time zone changed, so we need to reschedule our reminders.
            rescheduleReminders(context);
        }
    }

    private void deliverReminder(@NonNull Context context,
                                 @NonNull String key) {
        ReminderManager reminderManager = new ReminderManager(context);
        // The key is looked up again in storage, so a key no longer stored is only logged and
        // shows nothing.
        Reminder reminder = findReminder(reminderManager, key);

        if (reminder != null) {
            Log.i(TAG, "Notifying: " + reminder.message);

            Intent activityIntent = new Intent(context, MainActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent activityPending = PendingIntent.getActivity(context, 0, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(reminder.message)
                    .setContentIntent(activityPending)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[] { 0, 300 })
                    .setAutoCancel(true)
                    .build();

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(CODE_REMINDER, notification);

            // Reschedule the notification for its next occurrence.
            reminderManager.scheduleReminder(reminder);
        } else {
            Log.w(TAG, "Unable to find reminder for key: " + key);
        }
    }

    private void rescheduleReminders(@NonNull Context context) {
        ReminderManager manager = new ReminderManager(context);
        // Read before cancelling: cancelAllReminders also erases the stored entries, so this list
        // is the only copy until each reminder is scheduled and stored again.
        List<Reminder> reminders = manager.getAllReminders();
        manager.cancelAllReminders();
        for (Reminder reminder : reminders) {
            // Timestamps are rebuilt from hour and minute in the current time zone rather than
            // kept as the old absolute instant.
            manager.scheduleReminder(updateTimestamp(reminder));
        }
    }

    /**
     * Updates the timestamp of a {@link Reminder} to today's occurrence of its hour and minute,
     * OR the next day if that time is already in the past.
     */
    private static Reminder updateTimestamp(@NonNull Reminder reminder) {
        // At 14:30, a 09:15 reminder becomes tomorrow at 09:15:00.000, and an 18:00 reminder
        // becomes today at 18:00:00.000.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.HOUR_OF_DAY, reminder.hour);
        calendar.set(Calendar.MINUTE, reminder.minute);
        // Seconds are zeroed, so at 09:15:20 a 09:15 reminder is already past and moves to
        // tomorrow; an exact match with now also counts as past.
        if (calendar.getTimeInMillis() <= (new Date()).getTime()) {
            // We're rescheduling with a timestamp in the past, increment by a day.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return new Reminder(reminder.key, reminder.message, calendar.getTimeInMillis(),
                reminder.hour, reminder.minute);
    }

    /**
     * Linear scan over every stored reminder; returns null when no entry has the key.
     */
    private static Reminder findReminder(@NonNull ReminderManager manager, @NonNull String key) {
        for (Reminder reminder : manager.getAllReminders()) {
            if (reminder.key.equals(key)) {
                return reminder;
            }
        }
        return null;
    }
}
