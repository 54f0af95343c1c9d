package ai.bite.notification;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * A daily reminder: a message shown at its timestamp, then again at each next occurrence of its
 * hour and minute. Stored by {@link ReminderManager} in the JSON form of {@link #toJSON()}.
 */
public class Reminder {
    public final String key;
    public final String message;
    public final long timestamp;
    public final int hour;
    public final int minute;

    public Reminder(@NonNull String key, @NonNull String message, long timestamp, int hour,
                    int minute) {
        this.key = key;
        this.message = message;
        this.timestamp = timestamp;
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Takes hour and minute from the timestamp in the device's time zone.
     */
    public Reminder(@NonNull String key, @NonNull String message, long timestamp) {
        this(key, message, timestamp, calendarAt(timestamp).get(Calendar.HOUR_OF_DAY),
                calendarAt(timestamp).get(Calendar.MINUTE));
    }

    private static Calendar calendarAt(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    public String toJSON() {
        try {
            return new JSONObject()
                    .put("key", key)
                    .put("message", message)
                    .put("timestamp", timestamp)
                    .put("hour", hour)
                    .put("minute", minute)
                    .toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static Reminder fromJSON(@NonNull String json) {
        try {
            JSONObject object = new JSONObject(json);
            return new Reminder(object.getString("key"), object.getString("message"),
                    object.getLong("timestamp"), object.getInt("hour"), object.getInt("minute"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
