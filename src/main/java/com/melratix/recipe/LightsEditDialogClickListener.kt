/*
 * Handles a click on the edit dialog by showing the activity's progress indicator, then passing an
 * add or update action to RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.application.RecipeApplication

class LightsEditDialogClickListener(private val dialog: LightsGroupDetailActivity.LightsEditDialog) : View.OnClickListener {
    val outer get() = dialog

    override fun onClick(v: View?) {
        // A gdx of -1 picks the add action; any other gdx picks the update action.
        if (dialog.activity.gdx == -1) {
            dialog.activity.showInfinityProgress()
            RecipeApplication.refreshToken(LightsEditAddAction(this))
        } else {
            dialog.activity.showInfinityProgress()
            RecipeApplication.refreshToken(LightsEditUpdateAction(this))
        }
    }
}
