/*
 * Starts switch removal from the delete dialog. The dialog closes first. Then, if the group's
 * addOn JSON has an id, progress is shown and the request action is passed to
 * RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.view.View

import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class LightsGroupDetailActivityDeleteSwitchClickListener(val outer: LightsGroupDetailActivity.DeleteSwitchDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        outer.deleteSwitchDialog.dismiss()

        // An addOn of {}, or one without an id, does nothing beyond closing the dialog.
        if (outer.outer.lightsGroupModel.addOn != "{}") {
            val addOn = JSONObject(outer.outer.lightsGroupModel.addOn)

            if (addOn.has("id")) {
                outer.outer.showInfinityProgress()
                RecipeApplication.refreshToken(DeleteSwitchRequestAction(this, addOn))
            }
        }
    }
}
