package ai.bite.notification;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Class for scheduling {@link Reminder}s by building {@link android.app.PendingIntent}s for
 * {@link NotificationReceiver} that will be broadcast at a future time. Scheduled reminders are
 * stored in {@link SharedPreferences}.
 */
public class ReminderManager {
    private static final String PREFS_NAME = "ai.bite.notification";
    private static final String TAG = ReminderManager.class.getSimpleName();
    /**
     * Delivery tolerance on KitKat and later: a 08:00:00 timestamp fires between 08:00:00 and
     * 08:01:00.
     */
    private static final long WINDOW_SIZE_MS = DateUtils.MINUTE_IN_MILLIS;

    private final Context context;
    private final AlarmManager alarmManager;

    public ReminderManager(@NonNull Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void cancelAllReminders() {
        Log.d(TAG, "Cancelling all reminders");
        SharedPreferences preferences = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // makePendingIntent rebuilds an intent matching the scheduled one, which is what lets
        // cancel find that alarm.
        for (Reminder reminder : getAllReminders()) {
            editor.remove("reminder:" + reminder.key);
            alarmManager.cancel(NotificationReceiver.makePendingIntent(context, reminder));
        }
        // apply() writes to disk asynchronously; the removals are visible to this process right
        // away.
        editor.apply();
    }

    /**
     * Schedules a {@link NotificationReceiver} with {@link AlarmManager} to deliver the given
     * {@link Reminder} at its timestamp, or at the next occurrence of its hour and minute if the
     * timestamp is in the past. Since alarms scheduled using the methods in AlarmManager expire
     * upon firing, notifications must be scheduled again manually after each delivery.
     *
     * On KitKat and later the alarm may be delivered anywhere within a {@value #WINDOW_SIZE_MS}
     * ms window starting at the timestamp.
     *
     * @param reminder The {@link Reminder} which should be delivered when the timeout is reached.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleReminder(@NonNull Reminder reminder) {
        // A reminder just delivered arrives here with its passed timestamp and is moved to the
        // next occurrence.
        reminder = ensureInFuture(reminder);

        Log.d(TAG, "Scheduling Reminder: " + reminder.toJSON() + " at " +
                new Date(reminder.timestamp));

        SharedPreferences preferences = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit() is synchronous, so the entry exists before the alarm can fire and be looked up
        // by key. A key already stored is overwritten, keeping one entry per key.
        if (!preferences.edit().putString("reminder:" + reminder.key, reminder.toJSON())
                .commit()) {
            throw new RuntimeException("Unable to edit SharedPreferences");
        }

        // From KitKat, set() may be deferred, so setWindow bounds the delay to WINDOW_SIZE_MS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, reminder.timestamp, WINDOW_SIZE_MS,
                    NotificationReceiver.makePendingIntent(context, reminder));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.timestamp,
                    NotificationReceiver.makePendingIntent(context, reminder));
        }
    }

    /**
     * @return All of the scheduled {@link Reminder}s stored in {@link SharedPreferences}.
     */
    public List<Reminder> getAllReminders() {
        SharedPreferences preferences = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        List<Reminder> ret = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only keys with the "reminder:" prefix are read. Each value is expected to be the
            // JSON string written by scheduleReminder.
            if (entry.getKey().startsWith("reminder:")) {
                ret.add(Reminder.fromJSON((String) entry.getValue()));
            }
        }
        return ret;
    }

    /**
     * Ensures that a given {@link Reminder}'s timestamp is in the future by updating it to the next
     * occurrence of its internal hours and minutes if necessary.
     * @return A {@link Reminder} that occurs in the future.
     */
    private static Reminder ensureInFuture(@NonNull Reminder reminder) {
        long now = (new Date()).getTime();
        // A timestamp equal to now counts as past.
        if (reminder.timestamp <= now) {
            // We're scheduling with a timestamp in the past, skip to the next occurrence of its
            // hour and minute.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, reminder.minute);
            calendar.set(Calendar.HOUR_OF_DAY, reminder.hour);
            if (calendar.getTimeInMillis() <= now) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            reminder = new Reminder(reminder.key, reminder.message, calendar.getTimeInMillis());
        }
        return reminder;
    }
}
