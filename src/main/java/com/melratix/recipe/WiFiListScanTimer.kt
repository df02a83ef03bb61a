/*
 * Countdown that ignores ticks and, when it expires, starts a Wi-Fi scan for the activity's
 * current bleAddress.
 */
package com.melratix.recipe

import android.os.CountDownTimer

class WiFiListScanTimer(private val callback: WifiCommandObserver, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
        callback.activity.startScanWiFi(callback.activity.bleAddress)
    }

}
