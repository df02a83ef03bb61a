package com.melratix.recipe

import android.os.CountDownTimer
import android.widget.Toast

/**
 * Node registration timeout: when the bulb has not answered CMD040 in time, the progress closes
 * and the failure is shown; the "node" event cancels it.
 */
class NodeRegisterTimer(private val observer: AddLightObserver, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        observer.activity.dismissInfinityProgress()
        Toast.makeText(observer.activity, observer.activity.getString(R.string.toast_register_node_ble_fail), Toast.LENGTH_SHORT).show()
    }
}
