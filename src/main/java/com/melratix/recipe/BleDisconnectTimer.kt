/*
 * A countdown timer that does nothing on each tick. When it finishes while the view flipper shows
 * child 2, it dismisses the activity's dialogs and shows a BLE-disconnected toast.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.widget.Toast
import android.widget.ViewFlipper

internal class BleDisconnectTimer(private val listener: AddLightObserver, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        if (listener.activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == 2) {
            listener.activity.dismissAllDialog()
            Toast.makeText(listener.activity, listener.activity.getString(R.string.dialog_title_disconnected_ble), Toast.LENGTH_SHORT).show()
        }
    }
}
