/*
 * Counts down silently, then on finishing shows the Wi-Fi change success toast and closes the
 * observer's activity.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.widget.Toast

class ChangeWifiSuccessTimer(private val callback: WifiCommandObserver, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    /**
     * Ticks are ignored; only the finish time matters.
     */
    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
        Toast.makeText(callback.activity, callback.activity.getString(R.string.toast_change_wifi_success), Toast.LENGTH_SHORT).show()
        callback.activity.finish()
    }

}
