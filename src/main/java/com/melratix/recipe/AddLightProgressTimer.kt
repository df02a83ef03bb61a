/*
 * Runs a countdown that advances the registration progress bar while the add-light request is
 * pending. If the countdown ends before a response arrives, it shows the same failure state as the
 * error listener.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_add_light.*

internal class AddLightProgressTimer(
    val outer: AddLightActivity,
    millisInFuture: Long,
    countDownInterval: Long,
): CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // The animated setProgress overload exists only from API 24, so older devices set the
        // value directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // With 10000 ms left the bar is at 0, with 2500 ms left it is at 7500/75 = 100, and
            // with 0 left it is at 133.
            outer.registerProgress.setProgress((10000 - millisUntilFinished.toInt()) / 75, true)
        else
            outer.registerProgress.progress = (10000 - millisUntilFinished.toInt()) / 75
    }

    override fun onFinish() {
        outer.back_5Filter.visibility = View.GONE
        outer.registerTitle.text = outer.getString(R.string.message_add_light_page_5_2)

        outer.registerProgress.visibility = View.GONE
        outer.registerFail.visibility = View.VISIBLE

        outer.nameEdit.text = null

        Toast.makeText(outer, outer.getString(R.string.toast_add_lighting_fail), Toast.LENGTH_SHORT).show()
    }
}
