/*
 * Posts a reminder notification and keeps a chain of one-time work requests going, each set to run
 * 12 hours after the previous one. doWork shows the notification, then its finally block calls
 * runAt to enqueue the next run under one unique name, so only one pending reminder exists at a
 * time. cancel removes that pending request and ends the chain. showNotification builds the
 * notification with a random message from getRandomQuote and a tap action that opens MyAdActivity.
 */
package com.main.localnotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.MyAdActivity
import com.commonlib.R
import java.net.SocketException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.coroutineScope

class ReminderWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = coroutineScope {
        // The next reminder is scheduled unless a network error leaves the rerun to WorkManager's retry
        var scheduleNextReminder = true
        try {
            showNotification(applicationContext)
            Result.success()
        } catch (e: Exception) {
            // runAttemptCount starts at zero, so this branch is reached from the fifth attempt
            // onward; the error is then reported as success, which stops retries and keeps the
            // chain alive.
            if (runAttemptCount > 3) {
                scheduleNextReminder = true
                return@coroutineScope Result.success()
            } else {
                // Only the exception's cause is checked, so a SocketException thrown directly,
                // rather than wrapped, takes the failure branch.
                when (e.cause) {
                    is SocketException -> {
                        scheduleNextReminder = false
                        Result.retry()
                    }
                    else -> {
                        // Failure leaves scheduleNextReminder true, so the finally block still
                        // queues the next reminder.
                        Result.failure()
                    }
                }
            }

        } finally {
            // The finally block runs on every path, including the early return above, so only the
            // retry branch skips rescheduling.
            if (scheduleNextReminder) {
                runAt()
            }
        }
    }

    companion object {
        private const val REMINDER_WORK_NAME = "reminder"

        fun runAt() {
            val workRequest = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(12, TimeUnit.HOURS)
                .build()

            // REPLACE drops any pending request under the same name, so repeated calls never stack
            // up reminders.
            WorkManager.getInstance().enqueueUniqueWork(
                REMINDER_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }

        fun cancel() {
            WorkManager.getInstance().cancelUniqueWork(REMINDER_WORK_NAME)
        }
    }

    fun showNotification(context: Context) {

        // The app name serves as both the channel id and the channel name shown to the user.
        val id = context.resources.getString(R.string.app_name)
        val name = context.resources.getString(R.string.app_name)
        val textContent: CharSequence
        val intent = Intent(context, MyAdActivity::class.java)
        val bundle = Bundle()
        intent.putExtras(bundle)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reminders and
        // updates its extras each time.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder: NotificationCompat.Builder
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        // Notification channels exist only from API 26; on older versions the builder's priority
        // takes the place of channel importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(id, name, importance)
            notificationManager.createNotificationChannel(notificationChannel)
            builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(largeIcon)
                .setChannelId(id)
                .setContentTitle("Boost Followers")
        } else {
            builder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle("Boost Followers")
        }
        builder.setContentIntent(pendingIntent)
        textContent = getRandomQuote()
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(textContent))
        builder.setContentText(textContent)
        builder.setAutoCancel(true)
        // The fixed id 1 makes each new reminder replace the previous one if it is still shown,
        // and setAutoCancel removes it when tapped.
        notificationManager.notify(1, builder.build())

    }

    private fun getRandomQuote(): String {
        val arrOfMessages = arrayOf("We miss you ! Check new theme now!",
                    "Hey, try new color for your name !",
                    "We added lots of new background, check now !",
                    "Looking for new stylish name ? click now !",
                    "Yaay, new style for name art, click now !",
                    "Always keep your name stylish, new theme added !",
                    "Boost followers by your name art !",
                    "People using name art for increasing Followers, do now !",
            )
            // nextInt(size) returns a value from 0 to size minus 1, for example 0 to 7 for these
            // eight messages, so the index is always in range.
            val randomNumber = Random.nextInt(arrOfMessages.size);
            return arrOfMessages[randomNumber]
    }
}
