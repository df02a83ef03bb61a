/*
 * Turns the notification payload of an FCM message into a system notification that opens
 * MainActivity, but only while the "login" flag is true in the preferences file named after the
 * package. Data-only messages have a null notification and show nothing. On Android O and later a
 * "Recipe" channel is registered before building. Every message reuses notification id 0, so only
 * the latest one stays visible.
 */
package com.melratix.recipe.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melratix.recipe.MainActivity
import com.melratix.recipe.R

/**
 * FCM 메시지 수신 매니저
 */

class FCMManager : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val preferences = getSharedPreferences(this.packageName, MODE_PRIVATE)
        // Defaults to false, so no notifications appear before "login" is written as true.
        val isLogin = preferences.getBoolean("login", false)
        if(isLogin) {
            // Inside apply, title and body refer to the notification payload's fields.
            remoteMessage.notification?.apply {
                val intent = Intent(this@FCMManager, MainActivity::class.java).apply{
                    // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP
                    // reuses an existing MainActivity and finishes the activities above it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                val pendingIntent = PendingIntent.getActivity(this@FCMManager, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notificationBuilder: NotificationCompat.Builder
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Re-creating a channel with an existing id does not change its importance,
                    // lights or vibration on devices that already have it, so edits here reach
                    // only new installs.
                    val channel = NotificationChannel("Recipe",
                        "Recipe Notifications",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    channel.enableLights(true)
                    channel.enableVibration(true)
                    channel.lightColor = Color.RED
                    channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                    notificationManager.createNotificationChannel(channel)
                    notificationBuilder = NotificationCompat.Builder(this@FCMManager, channel.id)
                } else {
                    notificationBuilder = NotificationCompat.Builder(this@FCMManager)
                }
                // Cancelling and then notifying with id 0 replaces any earlier message rather than
                // stacking them.
                notificationManager.cancel(0)
                // setColor is called twice, and the later Color.RED overrides colorAccent.
                notificationBuilder
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setColor(ContextCompat.getColor(this@FCMManager, R.color.colorAccent))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setColor(Color.RED)
                    .setVibrate(longArrayOf(0, 1000, 500, 1000))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(R.drawable.icon_app)
                    .setContentIntent(pendingIntent)
                notificationManager.notify(0, notificationBuilder.build())
            }
        }
    }
}
