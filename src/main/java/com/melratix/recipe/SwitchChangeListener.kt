/*
 * Starts a switch update only for user presses. It shows the progress indicator and hands a
 * SwitchUpdateAction carrying the new state to RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.widget.CompoundButton
import com.melratix.recipe.application.RecipeApplication

class SwitchChangeListener(internal val fragment: MainFragmentEnergy): CompoundButton.OnCheckedChangeListener{
    override fun onCheckedChanged(view: CompoundButton, isChecked: Boolean) {
        // Changes made in code leave isPressed false, so they send no request.
        if(view.isPressed) {
            fragment.showInfinityProgress()
            RecipeApplication.refreshToken(SwitchUpdateAction(this,isChecked))
        }
    }
}
