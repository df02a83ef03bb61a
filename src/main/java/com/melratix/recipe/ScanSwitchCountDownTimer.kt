/*
 * Drives the scan progress bar while a switch search runs, and ends the search when the timer
 * expires. Each tick turns the remaining time into a 0..100 value, and on API 24 and later the bar
 * animates. On expiry the bar is set to 100. The timer held by the dialog is cancelled, and the
 * bar is swapped for the refresh row. cancelSwitch is called and a toast asks the user to search
 * again.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

class ScanSwitchCountDownTimer(private val handler: ScanSwitchHandler, millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // Maps the 25 s scan window onto a 0..100 progress value
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Example: with 10000 ms left, (25000 - 10000) / 250 = 60. The 25000 total is fixed
            // here and does not come from millisInFuture.
            handler.action.dialog.findViewById<ProgressBar>(R.id.switchProgress)
                .setProgress(
                    ((25000 - millisUntilFinished.toInt()) / 250),
                    true
                )
        } else {
            handler.action.dialog.findViewById<ProgressBar>(R.id.switchProgress)
                .setProgress(
                    ((25000 - millisUntilFinished.toInt()) / 250)
                )
        }

    }

    override fun onFinish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            handler.action.dialog.findViewById<ProgressBar>(R.id.switchProgress)
                .setProgress(100, true)
        } else {
            handler.action.dialog.findViewById<ProgressBar>(R.id.switchProgress)
                .progress = 100
        }
        // Cancels whatever timer the dialog currently stores, which may be this one.
        handler.action.dialog.scanSwitchTimer?.cancel()
        handler.action.dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility = View.GONE
        handler.action.dialog.findViewById<LinearLayout>(R.id.refresh).visibility =
            View.VISIBLE
        handler.action.dialog.cancelSwitch()
        Toast.makeText(
            handler.action.dialog.activity,
            handler.action.dialog.activity.getString(R.string.toast_search_again_switch),
            Toast.LENGTH_SHORT
        ).show()
    }
}
