/*
 * Drives the Wi-Fi scan progress bar from a countdown. When time runs out, it ends the scan and
 * swaps the bar for the refresh control.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

class ChangeHubActivityWifiProgressTimer (
    private val handler: ChangeHubOnCreateHandler,
    millisInFuture: Long,
    countDownInterval: Long
): CountDownTimer(millisInFuture, countDownInterval){

    override fun onTick(millisUntilFinished: Long) {
        // setProgress with animation exists only from API 24, so older devices set the value
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Elapsed time is divided by 90 ms per percent, which fits a 9000 ms countdown: with
            // 4500 ms left, (9000 - 4500) / 90 = 50.
            handler.activity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress(
                (9000 - millisUntilFinished.toInt()) / 90,
                true
            )
        } else {
            handler.activity.findViewById<ProgressBar>(R.id.wifiProgress).progress =
                (9000 - millisUntilFinished.toInt()) / 90
        }
    }

    override fun onFinish() {
        // Resets the activity's scanWiFi flag to false, then forces the bar to 100 before hiding
        // it.
        handler.activity.bleCallbackManager.scanWiFi = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            handler.activity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress(100, true)
        } else {
            handler.activity.findViewById<ProgressBar>(R.id.wifiProgress).progress = 100
        }

        handler.activity.findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
        handler.activity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.VISIBLE
    }

}
