/*
 * Receives PackageInstaller status broadcasts and passes the whole Intent to the UpdateHub
 * listener. If no listener is set, it only logs the status.
 */
package com.syroro.thuyetminhviet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Nhận kết quả cài APK từ PackageInstaller và chuyển cho [UpdateHub.listener].
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != ACTION) return
        // Không có màn nào nghe thì chỉ ghi log.
        val ui = UpdateHub.listener
        if (ui == null) {
            // Int.MIN_VALUE marks a missing status extra in the log.
            val status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE,
            )
            Log.i("tmv", "kết quả cài về lúc không có màn nào: status=$status")
            return
        }
        ui(intent)
    }

    companion object {
        const val ACTION = "com.syroro.thuyetminhviet.UPDATE_STATUS"
    }
}
