/*
 * Drives the Wi-Fi scan progress bar while the timer runs. When the timer ends, it stops scanning
 * and replaces the bar with the refresh control.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

class WifiProgressTimer(private val outer: AddLightObserver, millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // Progress is the elapsed time at 90 ms per percent. It spans 0 to 100 only when the
            // timer starts at 9000 ms; for example, 4500 ms left gives (9000 - 4500) / 90 = 50.
            outer.activity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress((9000-millisUntilFinished.toInt()) / 90, true)
        } else {
            outer.activity.findViewById<ProgressBar>(R.id.wifiProgress).progress = (9000-millisUntilFinished.toInt()) / 90
        }
    }

    override fun onFinish() {
        outer.activity.bleCallbackManager.scanWiFi = false
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            outer.activity.findViewById<ProgressBar>(R.id.wifiProgress).setProgress(100, true)
        } else {
            outer.activity.findViewById<ProgressBar>(R.id.wifiProgress).progress = 100
        }
        outer.activity.findViewById<ProgressBar>(R.id.wifiProgress).visibility = View.GONE
        outer.activity.findViewById<LinearLayout>(R.id.wifiRefresh).visibility = View.VISIBLE
    }
}
