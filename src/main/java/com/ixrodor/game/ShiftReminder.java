/*
 * Keeps at most one pending wake-up alarm aimed back at this receiver, timed from the "shift"
 * preferences: a weekday bitmask in days, plus hour and minute. Each time the receiver runs, it
 * reschedules first. Only then does it post a silent reminder notification, and only if the intent
 * has the SHIFT action, days is still nonzero and notifications are enabled.
 */
package com.ixrodor.game;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/** Schedules the next weekly training reminder and shows it when the alarm fires. */
public class ShiftReminder extends BroadcastReceiver {
    public static void scheduleReminder(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("shift", Context.MODE_PRIVATE);
        int days = preferences.getInt("days", 0);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        Intent receiver = new Intent(context, ShiftReminder.class).setAction("com.ixrodor.game.SHIFT");
        // The same request code and intent give the same PendingIntent every time, so cancel
        // removes any alarm set earlier before a new one is placed.
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, receiver, PendingIntent.FLAG_IMMUTABLE);
        manager.cancel(pending);
        // days of 0 means no weekday is selected: the old alarm stays cancelled and no new one is
        // set.
        if (days == 0) return;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("hour", 18));
        calendar.set(Calendar.MINUTE, preferences.getInt("minute", 0));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Checks today plus the next seven days, eight in all, so a time already past today on the
        // only selected weekday still lands on the same weekday a week later.
        for (int already = 0; already <= 7; already++) {
            // Day bits start at Monday (bit 0) and end at Sunday (bit 6)
            int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // Example: with days 0b101 (Monday and Wednesday), on a Monday after the set time,
            // today fails the time test, Tuesday fails the bit test, and the alarm is set for
            // Wednesday.
            if (calendar.getTimeInMillis() > System.currentTimeMillis() && (days & (1 << day)) != 0) {
                manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
                return;
            }
            calendar.add(Calendar.DATE, 1);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Rescheduling runs for every received intent, so the next alarm is set even when no
        // notification is shown.
        scheduleReminder(context);
        if (!"com.ixrodor.game.SHIFT".equals(intent.getAction())
                || context.getSharedPreferences("shift", Context.MODE_PRIVATE).getInt("days", 0) == 0) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // IMPORTANCE_LOW together with the null sound keeps these reminders silent.
        NotificationChannel channel = new NotificationChannel("shifts_silent", "Training reminders", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        // The channel is created before this check, so it exists even when notifications are
        // turned off.
        if (!manager.areNotificationsEnabled()) return;
        Notification.Builder builder = new Notification.Builder(context, channel.getId())
                .setSmallIcon(2131492864)
                .setContentTitle("Hector · Starlight Garage")
                .setContentText("I've got a job your size. Come by when you're ready.")
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The fixed id 87 means each new reminder replaces one still showing.
        manager.notify(87, builder.build());
    }
}
