/*
 * Drives the scan progress bar from a countdown. Each tick turns the remaining time into a
 * percentage. When time runs out, it fills the bar and then shows the same "search again" state
 * that the error listener uses: refresh row shown, plug cancelled, toast.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

internal class ScanProgressTimer(private val scanRequest : ScanRequest,
                                 millisInFuture: Long,
                                 countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
    override fun onFinish() {
        // The two-argument, animated setProgress overload exists only from API level N, so older
        // devices jump straight to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scanRequest.scanPlug.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(
                100, true
            )
        } else {
            scanRequest.scanPlug.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(100)
        }
        // Cancels whatever timer the dialog currently holds, so a timer it stored elsewhere is
        // stopped as well.
        if (scanRequest.scanPlug.dialog.scanPlugTimer != null) {
            scanRequest.scanPlug.dialog.scanPlugTimer!!.cancel()
        }
        scanRequest.scanPlug.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
        scanRequest.scanPlug.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
        scanRequest.scanPlug.dialog.cancelPlug()
        Toast.makeText(scanRequest.scanPlug.dialog.activity, scanRequest.scanPlug.dialog.activity.getString(R.string.toast_search_again_plug), Toast.LENGTH_SHORT).show()
    }

    // Maps the elapsed part of the 25 s scan onto a 0..100 progress value
    override fun onTick(millisUntilFinished: Long) {
        // With 15000 ms left, (25000 - 15000) / 250 gives 40. The math assumes the timer was
        // started with 25000 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scanRequest.scanPlug.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(
                (25000 - millisUntilFinished).toInt() / 250, true
            )
        } else {
            scanRequest.scanPlug.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(
                (25000 - millisUntilFinished).toInt() / 250
            )
        }
    }
}
