/*
 * Watches the on/off switch of one schedule or timer row. When the user presses it, it shows a
 * progress spinner and passes an ActivateRequestLambda carrying the new state to
 * RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.view.View
import android.widget.CompoundButton
import com.melratix.recipe.application.RecipeApplication

class RefreshSwitchListener(val fragment: MainFragmentAuto, val scheduleOrTimer: String, val sid: String, val schedule: View): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only react to user toggles, not programmatic changes
        if (buttonView.isPressed) {
            fragment.showInfinityProgress()
            RecipeApplication.refreshToken(ActivateRequestLambda(this, isChecked))
        }
    }
}
