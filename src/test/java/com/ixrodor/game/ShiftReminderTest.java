/*
 * Tests the shift reminder end to end. shift stores the schedule as a weekday bitmask plus hour
 * and minute in the "shift" preferences. broadcast sends an intent to this app's receivers and
 * drains the main looper, and alarms reads what the shadow AlarmManager holds. The cases cover
 * scheduling on boot, the silent notification an alarm posts, picking the nearest selected
 * weekday, waiting a week once today's time has passed, cancelling on an empty mask, and other
 * actions that only reschedule.
 */
package com.ixrodor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ShiftReminderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    private void shift(int days, int hour, int minute) {
        // commit writes synchronously, so the schedule is in place before the receiver or
        // scheduleReminder reads it.
        context.getSharedPreferences("shift", Context.MODE_PRIVATE).edit()
            .putInt("days", days).putInt("hour", hour).putInt("minute", minute).commit();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        // Idling the looper runs the receiver's onReceive before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Monday is bit 0 and Sunday bit 6. */
    private static int bit(Calendar day) {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; the remainder binds before the shift, so
        // Monday gives (2+5)%7 = 0, Saturday (7+5)%7 = 5 and Sunday (1+5)%7 = 6.
        return 1 << (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    @Test
    public void bootSetsTheAlarmAndTheAlarmPostsTheSilentReminder() throws Exception {
        Calendar day = Calendar.getInstance();
        // The shift is two days out, so boot only sets the alarm and posts nothing yet.
        day.add(Calendar.DATE, 2);
        shift(bit(day), 9, 30);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(1, alarms().size());

        // Sending the alarm's PendingIntent stands for the alarm firing; the following idle lets
        // the receiver post the notification.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notifications).getNotification(87);
        assertEquals("shifts_silent", shown.getChannelId());
        assertEquals("Hector · Starlight Garage", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2131492864, shown.getSmallIcon().getResId());
        // A channel with no sound is what makes the reminder silent.
        assertNull(notifications.getNotificationChannel("shifts_silent").getSound());
        // There is still exactly one alarm after posting, so the next shift is scheduled without
        // stacking a second alarm.
        assertEquals(1, alarms().size());
    }

    @Test
    public void alarmLandsOnTheNextSelectedWeekdayAndTime() {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 2);
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        // later falls four days out; with both weekdays selected, the alarm must land on the
        // nearer one at 9:30:00.000 local time.
        Calendar later = (Calendar) expected.clone();
        later.add(Calendar.DATE, 2);
        shift(bit(expected) | bit(later), 9, 30);
        ShiftReminder.scheduleReminder(context);
        assertEquals(1, alarms().size());
        assertEquals(expected.getTimeInMillis(), alarms().get(0).triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().get(0).type);
    }

    @Test
    public void aTimePassedTodayOnTheOnlyWeekdayWaitsAWeek() {
        // Seven days ahead is the same weekday as today, so this mask selects only today, and
        // 00:00 today has already passed.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, 7);
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        shift(bit(expected), 0, 0);
        ShiftReminder.scheduleReminder(context);
        assertEquals(expected.getTimeInMillis(), alarms().get(0).triggerAtTime);
    }

    @Test
    public void noWeekdayCancelsTheAlarmAndPostsNothing() {
        // 0x7f sets all seven weekday bits, which guarantees one alarm is scheduled before the
        // mask is cleared.
        shift(0x7f, 9, 30);
        ShiftReminder.scheduleReminder(context);
        assertEquals(1, alarms().size());
        shift(0, 9, 30);
        // The reminder action arriving with an empty mask must cancel the pending alarm and skip
        // the notification.
        broadcast("com.ixrodor.game.SHIFT");
        assertTrue(alarms().isEmpty());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void otherActionsOnlyReschedule() {
        shift(0x7f, 9, 30);
        // A time zone change reschedules the alarm but must not post a reminder.
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals(1, alarms().size());
        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
