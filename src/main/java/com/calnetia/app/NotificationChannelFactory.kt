/*
 * Wraps the NotificationChannel constructor with the NewApi lint check suppressed, so callers must
 * guard it with an API 26 check themselves.
 */
package com.calnetia.app

import android.annotation.SuppressLint
import android.app.NotificationChannel

@SuppressLint("NewApi")
internal class NotificationChannelFactory {
    fun m() {
    }

    fun create(
        channelId: String,
        channelName: CharSequence?,
        importance: Int
    ): NotificationChannel {
        return NotificationChannel(channelId, channelName, importance)
    }
}
