/*
 * Schedules a daily WorkManager job and runs it to post one notification that opens
 * GiroOggiActivity. scheduleNotificationWorker enqueues the job under a unique name. Each run
 * checks the notification permission, creates the channel and posts a notification whose tap
 * intent starts that activity.
 */
package com.example.webapp

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.webappimport.GiroOggiActivity
import java.util.concurrent.TimeUnit

/**
 * GiroOggiTest looks the job up by this same string, so the two must change together.
 */
private const val WORK_NAME = "giro_oggi_giornaliero"
/**
 * GiroOggiTest also asserts this channel id.
 */
private const val CHANNEL_ID = "giro_oggi"

// Una sola notifica giornaliera: il lavoro già in coda resta com'è a ogni avvio.
fun scheduleNotificationWorker(context: Context) {
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        WORK_NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequestBuilder<NotificationWorker>(1, TimeUnit.DAYS).build()
    )
}

class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // From Android 13, posting needs POST_NOTIFICATIONS. Without it the run still ends as
        // success, so WorkManager does not retry, and the next daily run checks again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return Result.success()
        }
        val manager = NotificationManagerCompat.from(applicationContext)
        // This runs on every execution. Creating a channel with an id that already exists does not
        // add a second channel.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Giro di oggi").build()
        )
        val tap = PendingIntent.getActivity(
            applicationContext, 0, Intent(applicationContext, GiroOggiActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed id 1 makes each day's notification replace the one before instead of stacking.
        manager.notify(
            1,
            NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Giro di oggi")
                .setContentText("Apri il giro di oggi.")
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
        )
        return Result.success()
    }
}
