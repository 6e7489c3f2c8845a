/*
 * Every creation calls ReminderWorker.runAt(), so repeated launches leave a single queued
 * reminder, as the activity test checks.
 */
package com

import android.app.Activity
import android.os.Bundle
import com.main.localnotification.ReminderWorker

// The app's launcher screen: opening it (re)starts the 12-hour reminder. Ads are not rebuilt here.
class MyAdActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReminderWorker.runAt()
    }
}
