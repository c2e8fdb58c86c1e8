package com.belvafen.yfbpd.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvafen.yfbpd.storage.MmkvDataManager

/**
 * Registered by YunbaoApplication for time, time-zone and date changes. Clears the main refresh
 * time, so the next Home resume asks the server again (getsys also checks the system time).
 */
class TimeChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        MmkvDataManager.clearMainRefreshTime()
    }
}
