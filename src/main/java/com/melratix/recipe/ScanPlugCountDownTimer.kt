/*
 * Drives the scan progress bar from a countdown and ends the scan when time runs out. Each tick
 * sets the bar from the milliseconds left. On finish it fills the bar, hides it, shows refresh,
 * cancels the plug search and asks the user to scan again.
 */
package com.melratix.recipe

import android.os.Build
import android.os.CountDownTimer
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

class ScanPlugCountDownTimer (private val owner: ScanPlugRequestHolder, millisInFuture: Long, countDownInterval: Long) : CountDownTimer (millisInFuture,countDownInterval)
{
    override fun onTick(millisUntilFinished: Long) {

        // Maps the 25 second scan onto a 0..100 progress range
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // For example, 20000 ms left gives (25000-20000)/250 = 20, and 0 ms gives 100. On API
            // 24 and up the change is animated.
            owner.owner.owner.findViewById<ProgressBar>(R.id.plugProgress).setProgress((25000-millisUntilFinished.toInt())/250, true)
        } else {
            owner.owner.owner.findViewById<ProgressBar>(R.id.plugProgress).setProgress((25000-millisUntilFinished.toInt())/250)
        }
    }

    override fun onFinish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            owner.owner.owner.findViewById<ProgressBar>(R.id.plugProgress).setProgress(100, true)
        } else {
            owner.owner.owner.findViewById<ProgressBar>(R.id.plugProgress).setProgress(100)
        }
        owner.owner.owner.scanPlugTimer?.cancel()

        // Once the bar is hidden, ScanPlugErrorListener ignores any late error for this scan.
        owner.owner.owner.findViewById<ProgressBar>(R.id.plugProgress).visibility = ProgressBar.GONE
        owner.owner.owner.findViewById<LinearLayout>(R.id.refresh).visibility = LinearLayout.VISIBLE

        owner.owner.owner.cancelPlug()

        Toast.makeText(owner.owner.owner.owner, owner.owner.owner.owner.getString(R.string.toast_search_again_plug), Toast.LENGTH_SHORT).show()
    }
}
