/*
 * Fetches notifications from the server and posts the new ones, either from a daily alarm or on
 * demand. scheduleDailyNotificationCheck sets a repeating alarm that fires NotificationReceiver.
 * Both that receiver and checkImmediately call check, which runs postNewNotifications on one
 * background thread and then calls onDone whether or not the fetch failed. The highest id posted
 * is kept in shared preferences, and later checks skip every id at or below it.
 */
package com.calnetia.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray

object NotificationScheduler {
    private const val TAG = "NotificationScheduler"
    private const val CHANNEL_ID = "calnetia_notifications"
    private const val PREFS_NAME = "calnetia_notifications"
    private const val KEY_LAST_ID = "last_notification_id"

    /**
     * A single worker thread runs checks one after another, so two checks never read and write the
     * stored id at once. The tests submit an empty task to it to wait for checks already queued.
     */
    internal val executor = Executors.newSingleThreadExecutor()

    fun scheduleDailyNotificationCheck(context: Context) {
        // Request code 0 with the same receiver intent yields the same PendingIntent on each call,
        // so setting the alarm again replaces the earlier alarm instead of adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, NotificationReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first firing is one day from now and then roughly daily; inexact repeating lets the
        // system batch it, and RTC_WAKEUP wakes the device for it.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        )
    }

    fun checkImmediately(context: Context) {
        // The background task may run after the caller is gone, so it gets the application
        // context; the callback has nothing to finish.
        check(context.applicationContext) {}
    }

    /**
     * onDone runs in finally on the worker thread after success or any Exception, so
     * NotificationReceiver can finish its pending broadcast in both cases.
     */
    internal fun check(context: Context, onDone: () -> Unit) {
        executor.execute {
            try {
                postNewNotifications(context)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to check for notifications: ${e.message}")
            } finally {
                onDone()
            }
        }
    }

    // Posts each notification the server has whose id is above the highest one already shown
    private fun postNewNotifications(context: Context) {
        // This is a blocking read on the executor thread. The 5-second connect and read timeouts
        // bound how long a check can hang. An HTTP error status or malformed JSON throws into
        // check's catch.
        val connection = URL("${MainActivity.serverUrl()}/api/notifications").openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        val notifications = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to 0 when nothing is stored, so on the first check every positive id is posted.
        val lastId = prefs.getInt(KEY_LAST_ID, 0)
        var highestId = lastId
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating a channel with an id that already exists adds
        // no second channel, so this runs on every check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannelFactory().create(CHANNEL_ID, "Calnetia", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Tapping any posted notification opens MainActivity, and setAutoCancel below removes the
        // notification then.
        val openApp = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        for (i in 0 until notifications.length()) {
            val notification = notifications.getJSONObject(i)
            val id = notification.getInt("id")
            // Example: with stored id 2 and server ids 1, 2 and 3, only 3 is posted, and 3 is then
            // stored.
            if (id <= lastId) continue
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(notification.getString("title"))
                .setContentText(notification.getString("message"))
                .setContentIntent(openApp)
                .setAutoCancel(true)
            // The server's id doubles as the notification id, so posting the same id again
            // replaces the shown notification.
            manager.notify(id, builder.build())
            highestId = maxOf(highestId, id)
        }
        // This is saved only after the whole loop completes. If posting throws midway, nothing is
        // stored and the next check posts those ids again.
        prefs.edit().putInt(KEY_LAST_ID, highestId).apply()
    }
}

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive past onReceive until finish is called from check's
        // onDone, after the background fetch ends.
        val result = goAsync()
        NotificationScheduler.check(context.applicationContext) { result.finish() }
    }
}
