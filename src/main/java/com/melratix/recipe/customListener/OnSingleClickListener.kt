/*
 * Passes a click on to onSingleClick only when more than 1000 ms of uptime have passed since the
 * last click it passed.
 */
package com.melratix.recipe.customListener

import android.os.SystemClock
import android.view.View

abstract class OnSingleClickListener : View.OnClickListener {
    private var lastClickTime: Long = 0
    abstract fun onSingleClick(v: View?)
    override fun onClick(v: View?) {
        val currentTime = SystemClock.uptimeMillis()
        // Dropped clicks leave lastClickTime alone: after a click at 5000, one at 5900 drops and
        // one at 6100 passes.
        if (currentTime - lastClickTime > 1000) {
            lastClickTime = currentTime
            onSingleClick(v)
        }
    }
}
