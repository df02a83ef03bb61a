package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

/**
 * Progress math assumes a 25-second countdown (millisInFuture = 25000).
 */
internal class ScanPlugTaskTimer(private val request: ScanPlugTaskRequest, millisInFuture: Long, countDownInterval: Long):
        CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        // The animated setProgress overload exists only from API 24 (N).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.action.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(
                (25000 - millisUntilFinished.toInt())/250, true)
        }else{
            request.action.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(
                (25000 - millisUntilFinished.toInt())/250)
        }
    }

    override fun onFinish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.action.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(
                100, true)
        }else{
            request.action.dialog.findViewById<ProgressBar>(R.id.plugProgress).setProgress(
                100)
        }
        request.action.dialog.scanPlugTimer?.cancel()
        request.action.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
        request.action.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
        // Timeout path: tells the server to stop searching, hides the progress bar and shows the
        // refresh row.
        request.action.dialog.cancelPlug()
        Toast.makeText(request.action.dialog.activity, request.action.dialog.activity.getString(R.string.toast_search_again_plug),
            Toast.LENGTH_SHORT).show()
    }

}
