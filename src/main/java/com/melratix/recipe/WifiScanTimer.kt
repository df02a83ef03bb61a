/*
 * After a countdown, hides the indefinite progress and then restarts the BLE scan. Ticks are
 * ignored.
 */
package com.melratix.recipe

import android.os.CountDownTimer

class WifiScanTimer (
    private val handler: ChangeHubOnCreateHandler,
    millisInFuture: Long,
    countDownInterval: Long,
): CountDownTimer(millisInFuture, countDownInterval){

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        handler.activity.dismissInfinityProgress()
        handler.activity.startScanBLE()
    }

}
