/*
 * Confirms plug removal on the vacuum screen. The click always closes the dialog. Only when addOn
 * is not "{}" and its JSON has an id does it show the spinner. It then hands
 * DeletePlugRequestAction this listener and the parsed addOn, to run once refreshToken calls back.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import com.melratix.recipe.ApplianceVacuumActivity.DeletePlugDialog
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ApplianceVacuumActivityDeletePlugClickListener(
    val dialog: DeletePlugDialog,
    val context: Context
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.apply {
            deletePlugDialog.dismiss()
            // "{}" means no plug, so there is nothing to delete and no spinner appears.
            if (activity.deviceModel.addOn != "{}") {
                val addOn =
                    JSONObject(
                        activity.deviceModel.addOn
                    )
                // An addOn without an id closes the dialog and does nothing else.
                if (addOn.has("id")) {
                    activity.showInfinityProgress()
                    RecipeApplication.refreshToken(
                        DeletePlugRequestAction(
                            this@ApplianceVacuumActivityDeletePlugClickListener,
                            addOn
                        )
                    )
                }
            }
        }
    }
}
