/*
 * Handles a tap on the change-hub option: it closes the more dialog, shows the progress indicator,
 * and passes a ChangeHubRefreshCallback to RecipeApplication.refreshToken, which holds the lookup
 * request until the callback is invoked.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import com.melratix.recipe.application.RecipeApplication

class ChangeHubClickListener(
    val dialog: LightDetailActivity.MoreDialog,
    val context: Context
) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.moreDialog.dismiss()
        dialog.activity.showInfinityProgress()
            RecipeApplication.refreshToken(ChangeHubRefreshCallback(this))
    }
}
