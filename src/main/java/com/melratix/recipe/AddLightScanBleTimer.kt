/*
 * Once the countdown ends it calls dismissInfinityProgress and then startScanBLE on the observer's
 * outer activity; ticks do nothing.
 */
package com.melratix.recipe

import android.os.CountDownTimer

class AddLightScanBleTimer(private val outer: AddLightObserver, millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        outer.outer.dismissInfinityProgress()

        //開始掃描所需要燈泡
        outer.outer.startScanBLE()
    }

    override fun onTick(millisUntilFinished: Long) {}

}
