package com.melratix.recipe

import android.view.View

/**
 * The robot vacuum's filter overlays cover a control the device lacks: their clicks are taken here
 * so that the control below gets none.
 */
internal val chargeFilterClickListener = View.OnClickListener { }
internal val timerFilterClickListener = View.OnClickListener { }
