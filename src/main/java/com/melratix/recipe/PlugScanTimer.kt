/*
 * Drives the scan progress bar from a countdown. When time runs out, it ends the scan as
 * PlugScanErrorListener does: stop the timer, show refresh, cancel the server search and toast.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

/**
 * millisInterval sets how often onTick moves the bar, and millisInFuture sets when onFinish fires.
 */
class PlugScanTimer(private val scanner: PlugScanner, millisInFuture: Long, millisInterval: Long): CountDownTimer(millisInFuture, millisInterval) {
    /**
     * The bar is forced to 100 here because the last onTick can fire before the bar reaches full.
     */
    override fun onFinish() { // fill progressbar
        // The animated setProgress overload exists only from API 24, so older devices set progress
        // without animation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scanner.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(100, true)
        } else {
            scanner.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 100
        }

        // canceling plug timer
        this@PlugScanTimer.scanner.starter.dialog.scanPlugTimer?.cancel()

        // hide progressbar
        this@PlugScanTimer.scanner.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE

        // refresh
        this@PlugScanTimer.scanner.starter.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE

        // background task to cancel searching plug
        this@PlugScanTimer.scanner.starter.dialog.cancelPlug()

        // alert to user
        Toast.makeText(this@PlugScanTimer.scanner.starter.dialog.activity, this.scanner.starter.dialog.activity.getString(R.string.toast_search_again_plug), Toast.LENGTH_SHORT).show()
    }

    /**
     * Both branches convert remaining time to percent, taking the total as 25000 ms and 250 ms per
     * percent. For example, 10000 ms left gives (25000 - 10000) / 250 = 60.
     */
    override fun onTick(millisUntilFinished: Long) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this@PlugScanTimer.scanner.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress((25000 - millisUntilFinished.toInt()) / 250, true)
            } else {
                this@PlugScanTimer.scanner.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = (25000 - millisUntilFinished.toInt()) / 250
            }
    }
}
