/*
 * Handles a single click by showing the fragment's progress indicator and passing a new
 * DrAgreeAction to RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener

class ForceDrClickListener(internal val fragment: MainFragmentEnergy) : OnSingleClickListener(){
    override fun onSingleClick(v: View?) {
        fragment.showInfinityProgress()
        RecipeApplication.refreshToken(DrAgreeAction(this))
    }
}
