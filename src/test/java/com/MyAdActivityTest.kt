/*
 * Checks under Robolectric that launching MyAdActivity twice leaves exactly one enqueued
 * "reminder" work item, and that its initial delay is twelve hours after each launch.
 */
package com

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyAdActivityTest {

    @Test
    fun startingTheAppKeepsOneReminderTwelveHoursAhead() {
        val context = RuntimeEnvironment.getApplication()
        // This has to run before any activity is built, so that the scheduling done in onCreate
        // has a test WorkManager to use.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        repeat(2) {
            Robolectric.buildActivity(MyAdActivity::class.java).setup()
            val pending = WorkManager.getInstance(context).getWorkInfosForUniqueWork("reminder").get()
                .filter { it.state == WorkInfo.State.ENQUEUED }
            // single() fails if the second launch added a reminder instead of replacing the first,
            // and keeping only ENQUEUED entries drops finished or cancelled ones.
            assertEquals(TimeUnit.HOURS.toMillis(12), pending.single().initialDelayMillis)
        }
    }
}
