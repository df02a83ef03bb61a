/*
 * Countdown timer that drives the scan progress bar in the add-plug dialog and ends the scan when
 * time runs out. Each tick updates the bar, animated on API 24 and later. On finish it fills the
 * bar, cancels the dialog's scanPlugTimer, swaps the bar for the refresh area, calls cancelPlug
 * and prompts a new search.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

class ScanPlugCallbackTimer(private val callback: ScanPlugCallback, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    // Maps the 25 s scan window onto a 0..100 progress value
    override fun onTick(millisUntilFinished: Long) {
        // With 10000 ms left, (25000 - 10000) / 250 = 60, and integer division rounds down. The
        // result lies in 0..100 only if millisInFuture is at most 25000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            callback.task.dialog.findViewById<ProgressBar>(R.id.plugProgress)
                .setProgress((25000 - millisUntilFinished.toInt()) / 250, true)
        } else {
            callback.task.dialog.findViewById<ProgressBar>(R.id.plugProgress)
                .progress = (25000 - millisUntilFinished.toInt()) / 250
        }
    }

    override fun onFinish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            callback.task.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(100, true)
        } else {
            callback.task.dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 100
        }
        if (callback.task.dialog.scanPlugTimer != null) {
            callback.task.dialog.scanPlugTimer!!.cancel()
        }
        callback.task.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
        callback.task.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
        callback.task.dialog.cancelPlug()
        Toast.makeText(
            callback.task.dialog.activity,
            callback.task.dialog.activity.getString(R.string.toast_search_again_plug),
            Toast.LENGTH_SHORT
        ).show()
    }
}
