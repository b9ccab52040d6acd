/*
 * Robolectric tests for the daily notification. Repeated app starts must keep a single scheduled
 * job. The worker must stay silent without permission and post the "Giro di oggi" notification
 * with it. Its tap must open the giro page, which finishes on back.
 */
package com.example.webapp

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.webapp.MainActivity.Companion.HOME_URL
import com.example.webappimport.GiroOggiActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GiroOggiTest {

    @Test
    fun dailyWorkIsEnqueuedOnceAndKept() {
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("giro_oggi_giornaliero").get() }
        start()
        // single() fails if starting enqueued more than one job, and the matching id proves the
        // first job was kept.
        val first = work().single().id
        start()
        assertEquals(first, work().single().id)
    }

    @Test
    fun workerNotifiesWhenAllowedAndTheTapOpensTheGiroPage() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // start() is not called here, so POST_NOTIFICATIONS has not been granted and doWork must
        // post nothing.
        TestListenableWorkerBuilder<NotificationWorker>(app).build().doWork()
        assertEquals(0, notifications.allNotifications.size)

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        TestListenableWorkerBuilder<NotificationWorker>(app).build().doWork()
        val notification = notifications.allNotifications.single()
        assertEquals("Giro di oggi", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("giro_oggi", notification.channelId)

        // savedIntent is the intent inside the PendingIntent; launching with it reproduces the
        // tap.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val giro = Robolectric.buildActivity(GiroOggiActivity::class.java, tap).setup().get()
        idle()
        assertEquals("$HOME_URL/giro-oggi", shadowOf(giro.webView).lastLoadedUrl)
        assertTrue(shadowOf(giro.webView).webViewClient is AppWebViewClient && giro.shows("Giro di oggi"))
        giro.click("Indietro")
        assertTrue(giro.isFinishing)
    }
}
