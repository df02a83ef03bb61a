/*
 * Acts as a Wi-Fi registration timeout that ignores its ticks. At the end it dismisses the dialogs
 * and shows a failure toast, but only if the view flipper is past its second page.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.widget.Toast
import android.widget.ViewFlipper

class WifiRegisterTimeoutTimer (
    private val handler: ChangeHubOnCreateHandler,
    millisInFuture: Long,
    countDownInterval: Long,
): CountDownTimer(millisInFuture, countDownInterval){

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        // With child 0 or 1 showing, the timer finishes without any effect.
        if (handler.activity.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild > 1) {
            handler.activity.dismissAllDialog()

            Toast.makeText(
                handler.activity,
                handler.activity.getString(R.string.toast_register_wifi_fail),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

}
