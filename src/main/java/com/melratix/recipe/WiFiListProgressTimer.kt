/*
 * Drives the Wi-Fi scan progress bar. Each tick sets the bar from the time left. On finishing, it
 * clears scanWiFi, fills the bar to 100, hides it and shows the refresh control.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

class WiFiListProgressTimer(private val callback: WifiCommandObserver, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        if (Build.VERSION.SDK_INT >= 24) {
            // The percentage assumes a 9000 ms countdown and truncates: 4500 ms left gives 4500/90
            // = 50, 1000 ms gives 8000/90 = 88; it animates on API 24 and up.
            callback.activity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress((9000-millisUntilFinished.toInt())/90, true)
        } else {
            callback.activity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress((9000-millisUntilFinished.toInt())/90)

        }
    }

    override fun onFinish() {
        // Clearing the flag comes first, before any view changes.
        callback.activity.bleCallbackManager.scanWiFi = false
        if (Build.VERSION.SDK_INT >= 24) {
            // Set to 100 explicitly because the last tick may stop short of it.
            callback.activity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress(100, true)
        } else {
            callback.activity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress(100)

        }
        callback.activity.findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
        callback.activity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.VISIBLE
    }

}
