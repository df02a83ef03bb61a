/*
 * Waits out a countdown and ignores its ticks, then calls the activity's dismissAllDialog through
 * the StopScanClickListener handler.
 */
package com.melratix.recipe

import android.os.CountDownTimer

class DismissAllDialogTimer (
    private val handler: StopScanClickListener,
    millisInFuture: Long,
    countDownInterval: Long,
): CountDownTimer(millisInFuture, countDownInterval){

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        handler.activity.dismissAllDialog()
    }
}
