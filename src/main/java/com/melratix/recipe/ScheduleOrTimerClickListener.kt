/*
 * When tapped, opens the add-schedule or add-timer screen for one row, passing the fragment's
 * mainHdx and this row's sdx as extras. The fragment starts that screen for a result with request
 * code 0. Any scheduleOrTimer value other than "schedule" or "timer" does nothing.
 */
package com.melratix.recipe

import android.content.Intent
import android.view.View
import com.melratix.recipe.customListener.OnSingleClickListener

class ScheduleOrTimerClickListener(private val fragment: MainFragmentAuto, private val scheduleOrTimer: String, private val sdx: Int): OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        if (scheduleOrTimer == "schedule") {
            val intent = Intent(fragment.mainActivity, AddScheduleActivity::class.java)
            intent.putExtra("hdx", fragment.mainHdx)
            intent.putExtra("sdx", this.sdx)
            fragment.startActivityForResult(intent, 0)
        } else if (scheduleOrTimer == "timer") {
            val intent = Intent(fragment.mainActivity, AddTimerActivity::class.java)
            intent.putExtra("hdx", fragment.mainHdx)
            intent.putExtra("sdx", this.sdx)
            fragment.startActivityForResult(intent, 0)
        }
    }
}
