/*
 * Animates the register progress bar during a countdown. If the countdown completes, it puts the
 * page into its failed state and shows a toast.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

class RegisterProgressTimer (
    private val handler: ChangeHubOnCreateHandler,
    millisInFuture: Long,
    countDownInterval: Long,
): CountDownTimer(millisInFuture, countDownInterval){

    override fun onTick(millisUntilFinished: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Elapsed ms are divided by 75 per step: with 2500 ms left against the 10000 ms base,
            // (10000 - 2500) / 75 = 100. The ProgressBar clamps any larger value to its max.
            handler.activity.findViewById<ProgressBar>(R.id.registerProgress).setProgress(
                (10000 - millisUntilFinished.toInt()) / 75,
                true
            )
        } else {
            handler.activity.findViewById<ProgressBar>(R.id.registerProgress).progress =
                (10000 - millisUntilFinished.toInt()) / 75
        }
    }

    override fun onFinish() {

        // On timeout, the back filter and spinner are hidden, the title shows the failure message
        // and the fail icon appears, the same steps as the backup request's error handler.
        handler.activity.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
        handler.activity.findViewById<TextView>(R.id.registerTitle).text = handler.activity.getString(
            R.string.message_add_light_page_5_2)
        handler.activity.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.GONE
        handler.activity.findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE

        Toast.makeText(
            handler.activity,
            handler.activity.getString(R.string.toast_change_light_fail),
            Toast.LENGTH_SHORT
        ).show()
    }

}
