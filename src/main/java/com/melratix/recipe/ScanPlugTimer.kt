/*
 * Drives the scan progress bar and ends the scan when time runs out. Each tick maps the remaining
 * time to a 0–100 value, using the animated setProgress on Android N and later. On finish it fills
 * the bar, then performs the same reset as ScanActionScanPlugErrorListener: it hides the bar,
 * shows refresh, cancels the plug and prompts a new search.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

class ScanPlugTimer(private val request: ScanPlugRequest, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
  override fun onTick(millisUntilFinished: Long) {
    // Elapsed share of the 25-second scan, as a percentage
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      // For example, 15000 ms left gives (25000 - 15000) / 250 = 40; the 25000 is fixed in the
      // formula, not taken from millisInFuture.
      request.scanAction.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress((25000 - millisUntilFinished.toInt()) / 250, true)
    } else
      request.scanAction.dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = (25000 - millisUntilFinished.toInt()) / 250
  }

  override fun onFinish() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
      request.scanAction.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(100, true)
    else
      request.scanAction.dialog.findViewById<ProgressBar>(R.id.plugProgress).progress = 100

    request.scanAction.dialog.scanPlugTimer?.cancel()

    // Hiding the bar here also makes ScanActionScanPlugErrorListener ignore a later scan error.
    request.scanAction.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
    request.scanAction.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE

    request.scanAction.dialog.cancelPlug()

    Toast.makeText(request.scanAction.dialog.activity, request.scanAction.dialog.activity.getString(R.string.toast_search_again_plug), Toast.LENGTH_SHORT).show()
  }
}
