/*
 * Tests the reminder worker against a Robolectric test WorkManager. A fired run posts notification
 * 1 and queues a new reminder. A failed run gives retry, failure or success depending on the
 * exception and the attempt count. Cancel marks the unique "reminder" work cancelled.
 * FailingNotificationManager makes notify throw a chosen cause.
 */
package com.main.localnotification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.MyAdActivity
import java.net.SocketException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var workManager: WorkManager

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        workManager = WorkManager.getInstance(context)
    }

    /**
     * Returns the ids of the live "reminder" entries, so single() asserts that exactly one
     * reminder is waiting.
     */
    private fun pending() = workManager.getWorkInfosForUniqueWork("reminder").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }.map { it.id }

    @Test
    fun firedReminderPostsTheNotificationAndQueuesTheNext() {
        ReminderWorker.runAt()
        val first = pending().single()
        // Marks the initial delay as met, so the test driver runs the worker now instead of after
        // the scheduled wait.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(first)
        // Polls up to 500 times, 10 ms apart (about five seconds), until the run finishes, then
        // carries on even if it never did.
        for (i in 1..500) if (workManager.getWorkInfoById(first).get()?.state?.isFinished == false) Thread.sleep(10)

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Boost Followers", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.isNotEmpty())
        // Tapping the notification must open MyAdActivity, so the class name of the
        // PendingIntent's saved component is checked.
        assertEquals(MyAdActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // A new enqueued id shows that the fired run queued its successor.
        assertNotEquals(first, pending().single())
    }

    @Test
    @Config(shadows = [FailingNotificationManager::class])
    fun failedRunRetriesOnlyOnSocketErrorsAndGivesUpAfterFourRetries() {
        // Calls doWork directly, outside WorkManager, with a chosen attempt count; the shadow
        // wraps cause in a RuntimeException.
        fun run(attempt: Int, cause: Exception) = runBlocking {
            FailingNotificationManager.cause = cause
            TestListenableWorkerBuilder<ReminderWorker>(context).setRunAttemptCount(attempt).build().doWork()
        }
        // On attempt 0, a wrapped SocketException gives retry, so the worker checks the cause, and
        // nothing new is queued.
        assertEquals(Result.retry(), run(0, SocketException()))
        assertEquals(emptyList<Any>(), pending())
        // Any other cause fails at once but still queues the next reminder.
        assertEquals(Result.failure(), run(0, IllegalStateException()))
        val queued = pending().single()
        // By attempt 4 even a socket error gives up with success and queues a reminder that
        // replaces the earlier one.
        assertEquals(Result.success(), run(4, SocketException()))
        assertNotEquals(queued, pending().single())
    }

    @Test
    fun cancelDropsThePendingReminder() {
        ReminderWorker.runAt()
        ReminderWorker.cancel()
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("reminder").get().single().state)
    }
}

@Implements(NotificationManager::class)
class FailingNotificationManager : ShadowNotificationManager() {
    companion object {
        /**
         * The shadow reads this static on every notify, so the value stays shared between runs.
         */
        lateinit var cause: Exception
    }

    @Implementation
    override fun notify(id: Int, notification: Notification) {
        throw RuntimeException(cause)
    }
}
