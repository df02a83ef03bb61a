package com.melratix.recipe

import android.view.View
import android.view.animation.AnimationUtils.loadAnimation
import android.widget.ViewFlipper
import com.melratix.recipe.customListener.OnSingleClickListener

/**
 * Back from the registration result page (only reachable once registration has failed): returns
 * to the name page so another name can be tried.
 */
class BackFiveClick(private val activity: AddLightActivity) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        with(activity) {
            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = loadAnimation(activity, R.anim.from_left)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = loadAnimation(activity, R.anim.to_right)
            findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild =
                findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(findViewById(R.id.page_4))
            findViewById<ViewFlipper>(R.id.viewFlipper).inAnimation = loadAnimation(activity, R.anim.from_right)
            findViewById<ViewFlipper>(R.id.viewFlipper).outAnimation = loadAnimation(activity, R.anim.to_left)
        }
    }
}
