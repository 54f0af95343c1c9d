/*
 * Tests ReminderManager and NotificationReceiver against Robolectric's shadow AlarmManager and
 * NotificationManager. The tests cover scheduling, moving a past time to its next daily
 * occurrence, cancelling, firing an alarm, and rescheduling after a boot or time-zone broadcast.
 * Each test checks both sides: the reminders getAllReminders returns and the alarms the shadow
 * holds. Alarms never fire on their own here, so a test sends the alarm's PendingIntent and idles
 * the main looper to run the receiver. Timestamps are checked with assertNextOccurrence against
 * the real clock.
 */
package ai.bite.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.bite.biteapp.MainActivity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest {
    private Context context;
    private ReminderManager manager;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = new ReminderManager(context);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduleReminderStoresItAndSetsAlarmInOneMinuteWindow() {
        // A timestamp an hour ahead is kept as given, even though its clock time differs from the
        // stated 7:30.
        long timestamp = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
        manager.scheduleReminder(new Reminder("a", "Eat", timestamp, 7, 30));

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device, and the alarm may
        // fire anywhere in a one-minute window.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(timestamp, alarm.getTriggerAtMs());
        assertEquals(DateUtils.MINUTE_IN_MILLIS, alarm.getWindowLengthMs());
        // The key travels as the intent's data path. PendingIntents that differ in data are
        // distinct, so separate keys get separate alarms, as the two-alarm count below confirms.
        assertEquals("/a", shadowOf(alarm.operation).getSavedIntent().getData().getPath());
        List<Reminder> reminders = manager.getAllReminders();
        assertEquals(1, reminders.size());
        Reminder reminder = reminders.get(0);
        assertEquals("a", reminder.key);
        assertEquals("Eat", reminder.message);
        assertEquals(timestamp, reminder.timestamp);
        assertEquals(7, reminder.hour);
        assertEquals(30, reminder.minute);
    }

    @Test
    public void pastTimestampMovesToNextOccurrenceOfHourAndMinute() {
        // One minute ago, the hour and minute have passed today, so the next occurrence is
        // tomorrow. An hour ahead, it is normally later today. Timestamp 0 is long past in both
        // cases, so the manager must compute the time itself.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.HOUR_OF_DAY, 1);
        for (Calendar time : new Calendar[] { past, ahead }) {
            int hour = time.get(Calendar.HOUR_OF_DAY);
            int minute = time.get(Calendar.MINUTE);
            manager.scheduleReminder(new Reminder("k", "Eat", 0, hour, minute));
            // Both passes reuse key "k", so the second pass holds only if index 0 is the reminder
            // just scheduled.
            assertNextOccurrence(hour, minute, manager.getAllReminders().get(0).timestamp);
            assertEquals(manager.getAllReminders().get(0).timestamp,
                    alarms.getNextScheduledAlarm().getTriggerAtMs());
        }
    }

    @Test
    public void cancelAllRemindersRemovesEachAndCancelsItsAlarm() {
        long timestamp = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
        manager.scheduleReminder(new Reminder("a", "One", timestamp));
        manager.scheduleReminder(new Reminder("b", "Two", timestamp));
        assertEquals(2, manager.getAllReminders().size());
        assertEquals(2, alarms.getScheduledAlarms().size());

        manager.cancelAllReminders();

        assertTrue(manager.getAllReminders().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmPostsNotificationAndSchedulesNextOccurrence() throws Exception {
        // The alarm is set 200 ms ahead and the sleep lasts 300 ms, so by the time it fires the
        // stored time has passed. For example, a 12:30:45.2 timestamp stores hour 12 and minute
        // 30. The only 12:30:00.000 after 12:30:45.5 is tomorrow's.
        long timestamp = System.currentTimeMillis() + 200;
        manager.scheduleReminder(new Reminder("a", "Time to eat", timestamp));
        Reminder stored = manager.getAllReminders().get(0);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Thread.sleep(300);

        alarm.operation.send();
        // The receiver runs on the main looper, so nothing is posted until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Bite", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to eat", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // After firing, both the new alarm and the stored timestamp must move to the next
        // occurrence of the stored hour and minute.
        assertNextOccurrence(stored.hour, stored.minute,
                alarms.getNextScheduledAlarm().getTriggerAtMs());
        assertNextOccurrence(stored.hour, stored.minute,
                manager.getAllReminders().get(0).timestamp);
    }

    @Test
    public void alarmForKeyNoLongerStoredShowsNothing() throws Exception {
        // Key "gone" was never stored, so the receiver must post nothing and set no new alarm.
        NotificationReceiver.makePendingIntent(context, new Reminder("gone", "Eat", 0)).send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void bootAndTimeZoneChangeRescheduleEveryReminder() {
        for (String action : new String[] {
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED }) {
            // Two days ahead is beyond the one-day bound of assertNextOccurrence, so passing
            // requires the broadcast to recompute every timestamp.
            long later = System.currentTimeMillis() + 2 * DateUtils.DAY_IN_MILLIS;
            manager.scheduleReminder(new Reminder("a", "One", later, 8, 15));
            manager.scheduleReminder(new Reminder("b", "Two", later, 21, 45));

            context.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();

            Set<Long> stored = new HashSet<>();
            for (Reminder reminder : manager.getAllReminders()) {
                assertNextOccurrence(reminder.hour, reminder.minute, reminder.timestamp);
                stored.add(reminder.timestamp);
            }
            Set<Long> alarmed = new HashSet<>();
            for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                alarmed.add(alarm.getTriggerAtMs());
            }
            assertEquals(2, stored.size());
            // Equal sets mean every stored time has an alarm. They also mean no alarm is left at
            // the two-days-ahead time.
            assertEquals(stored, alarmed);
        }
    }

    /** The timestamp is the first moment after now at hour:minute:00.000. */
    private static void assertNextOccurrence(int hour, int minute, long timestamp) {
        long now = System.currentTimeMillis();
        assertTrue(timestamp > now);
        // Any hour and minute recur every 24 hours, so the first occurrence after now lies at most
        // a day ahead.
        assertTrue(timestamp <= now + DateUtils.DAY_IN_MILLIS);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, calendar.get(Calendar.MINUTE));
        // Seconds and milliseconds must be zero; for example, a reminder made at 08:15:42 fires at
        // 08:15:00.000.
        assertEquals(0, calendar.get(Calendar.SECOND));
        assertEquals(0, calendar.get(Calendar.MILLISECOND));
    }
}
