package com.melratix.recipe

import android.view.View

// The fan's filter views cover the controls the appliance lacks: a click on one does nothing.

class RotationFilterClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}

class Rotation2FilterClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}

class TimerFilterClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}

class ModeFilterClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}
}
