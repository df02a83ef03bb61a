/*
 * Handles a tap on the change-Wi-Fi option by closing the more dialog and starting the token
 * refresh that leads to the communication-id lookup and the change-ap post.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import com.melratix.recipe.application.RecipeApplication

class ChangeWifiClickListener(
    val dialog: LightDetailActivity.MoreDialog,
    val context: Context
) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.moreDialog.dismiss()
        // When bleName is empty, only the more dialog closes; no progress indicator is shown and
        // no request is sent.
        if (dialog.activity.bleName != "") {
            dialog.activity.showInfinityProgress()
            RecipeApplication.refreshToken(ChangeWifiRefreshCallback(this))
        }
    }
}
