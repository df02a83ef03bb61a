package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

/**
 * Drives the plug progress bar during discovery and ends the search when the countdown runs out.
 */
internal class PlugProgressTimer(private val scanner: PlugScanner, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // This timer provides the progress bar during discovery
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Progress assumes a 25000 ms countdown mapped onto 0..100. For example, with 10000 ms
            // left the bar shows (25000 - 10000) / 250 = 60.
            val progressBar = scanner.startScan.dialog.findViewById<ProgressBar>(R.id.plugProgress)
            // When calling progress bar setProgress(), animate to denote activity
            progressBar.setProgress((25000 - millisUntilFinished.toInt()) / 250, true)
        } else {
            // The two-argument setProgress needs API 24, so older devices set progress without
            // animation.
            val progressBar = scanner.startScan.dialog.findViewById<ProgressBar>(R.id.plugProgress)
            progressBar.progress = (25000 - millisUntilFinished.toInt()) / 250
        }
    }

    override fun onFinish() {
        // This timer finishes if the scanner does not detect the plug in time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // When calling progress bar setProgress(), animate to denote activity
            scanner.startScan.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(100, true)
        } else {
            val progressBar = scanner.startScan.dialog.findViewById<ProgressBar>(R.id.plugProgress)
            progressBar.progress = 100
        }
        // Cancel scanner after timer delay completes
        scanner.startScan.dialog.scanPlugTimer?.cancel()
        // The progress bar is swapped for the refresh control so the user can search again. The
        // server-side search is then cancelled.
        scanner.startScan.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
        scanner.startScan.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
        scanner.startScan.dialog.cancelPlug()
        // Display toast to indicate failure
        Toast.makeText(
                scanner.startScan.dialog.activity, scanner.startScan.dialog.activity.getString(
                R.string.toast_search_again_plug), Toast.LENGTH_SHORT).show()
    }

}
