/*
 * Counts down one timer row and rewrites its dayOfWeek text as HH:MM:SS on each tick. When it
 * finishes, it restores the row's label and its set hour:minute, turns the switch off, and removes
 * its entry from countDownTimerHashMap.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

class RefreshTimer(val fragment: MainFragmentAuto, val schedule: View, val hour: Int, val minute: Int, val sid: String, val totalSecond: Long, millisInFuture:Long, countDownInterval:Long): CountDownTimer(millisInFuture, countDownInterval) {
    override fun onTick(millisUntilFinished: Long) {
        // Hours wrap at 24. For example, 90,061,000 ms left (25h 1m 1s) shows as 01:01:01.
        val mHour = ((millisUntilFinished / (1000*60*60)) % 24).toInt()
        val mMin = ((millisUntilFinished / (1000*60)) % 60).toInt()
        val mSec = ((millisUntilFinished / 1000).toInt()) % 60

        schedule.findViewById<TextView>(R.id.dayOfWeek).text = String.format("%02d", mHour)+":"+ String.format("%02d", mMin)+":"+ String.format("%02d", mSec)
    }

    override fun onFinish() {
        schedule.findViewById<TextView>(R.id.time).text = fragment.mainActivity.getString(R.string.timer)
        schedule.findViewById<TextView>(R.id.dayOfWeek).text = String.format("%02d", hour)+":"+ String.format("%02d", minute)+":"+ String.format("%02d", 0)
        schedule.findViewById<SwitchCompat>(R.id.onOff).isChecked = false
        fragment.countDownTimerHashMap.remove(sid)
    }
}
