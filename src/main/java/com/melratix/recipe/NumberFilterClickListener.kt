package com.melratix.recipe

import android.view.View

/**
 * Click on the cover over a control the appliance does not have: taken, so the control under it stays untouched.
 */
object NumberFilterClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
