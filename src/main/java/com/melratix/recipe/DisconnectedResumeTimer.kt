package com.melratix.recipe

import android.os.CountDownTimer

/**
 * Holds the progress shown after a lost connection for its time, then takes it away. Ticks do nothing.
 */
class DisconnectedResumeTimer(private val dialog: ChangeHubActivity.DisconnectedBLEDialog, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        (dialog.ownerActivity as ChangeHubActivity).dismissInfinityProgress()
    }
}
