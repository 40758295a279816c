package com.calnetia.app

import android.annotation.SuppressLint
import android.app.NotificationChannel

@SuppressLint("NewApi")
internal class MainActivityExternalSyntheticApiModelOutline0 {
    fun m() {
    }

    fun m(
        channelId: String,
        channelName: CharSequence?,
        importance: Int
    ): NotificationChannel {
        return NotificationChannel(channelId, channelName, importance)
    }
}
