/*
 * Drives the scan progress bar and handles a scan that runs out of time. Each tick converts the
 * remaining time into a 0..100 value. onFinish fills and hides the bar, shows the refresh area,
 * calls the dialog's cancelSwitch and asks the user to search again. The scan response listener
 * cancels the dialog's scanSwitchTimer when a switch is found.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

class ScanSwitchCountDown(
    private val search: ScanSwitchSearch, millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // Maps the elapsed part of the 25 s scan onto the 0..100 progress range
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // With 15000 ms left, (25000 - 15000) / 250 = 40. The constant 25000 assumes the timer
            // was built with millisInFuture of 25000.
            search.action.dialog.findViewById<ProgressBar>(R.id.switchProgress)
                .setProgress((25000 - millisUntilFinished.toInt()) / 250, true)
        } else {
            search.action.dialog.findViewById<ProgressBar>(R.id.switchProgress)
                .progress = (25000 - millisUntilFinished.toInt()) / 250
        }
    }

    override fun onFinish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The bar is forced to 100, since the last tick can arrive before the value reaches
            // the end.
            search.action.dialog.findViewById<ProgressBar>(R.id.switchProgress)
                .setProgress(100, true)
        } else {
            search.action.dialog.findViewById<ProgressBar>(R.id.switchProgress).progress = 100
        }
        // The cancel uses a safe call, so it is skipped when the dialog holds no timer.
        search.action.dialog.scanSwitchTimer?.cancel()
        val progressBar = search.action.dialog.findViewById<ProgressBar>(R.id.switchProgress)
        progressBar.visibility = View.GONE
        val layRefresh =
            search.action.dialog.findViewById<LinearLayout>(R.id.refresh)
        layRefresh.visibility = View.VISIBLE
        // The timeout path calls the same cancelSwitch step as the registration error path, before
        // prompting for another search.
        search.action.dialog.cancelSwitch()
        Toast.makeText(
            search.action.dialog.activity,
            search.action.dialog.activity.getString(R.string.toast_search_again_switch),
            Toast.LENGTH_SHORT
        ).show()
    }
}
