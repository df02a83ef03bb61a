/*
 * Counts down and, if it reaches the end without being cancelled, puts the registration page into
 * its failed state. Ticks do nothing; only the finish has an effect.
 */
package com.melratix.recipe

import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

class RegisterFinishTimer(private val listener: RegisterResponseListener, millisInFuture: Long, countDownInterval: Long): CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        // Every step reaches the activity through the listener's two outer links. The sequence
        // matches the failure branch in RegisterResponseListener, so a change to one should be
        // made in the other too.
        listener.outer.outer.activity.deleteHub()
        listener.outer.outer.activity.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
        listener.outer.outer.activity.findViewById<TextView>(R.id.registerTitle).text = listener.outer.outer.activity.getString(R.string.message_add_light_page_5_2)
        listener.outer.outer.activity.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.GONE
        listener.outer.outer.activity.findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE
        listener.outer.outer.activity.findViewById<EditText>(R.id.nameEdit).setText(null)
        Toast.makeText(listener.outer.outer.activity, listener.outer.outer.activity.getString(R.string.toast_add_lighting_fail), Toast.LENGTH_SHORT).show()
    }
}
