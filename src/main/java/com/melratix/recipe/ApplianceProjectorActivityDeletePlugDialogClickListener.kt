/*
 * Handles the confirm click of the delete-plug dialog by closing it and starting the deletion only
 * when the device's addOn JSON is not "{}" and contains an "id"; otherwise the click just closes
 * the dialog.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View

import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class ApplianceProjectorActivityDeletePlugDialogClickListener(val dialog: ApplianceProjectorActivity.DeletePlugDialog, val context: Context): View.OnClickListener{
    override fun onClick(v: View) {
        dialog.deletePlugDialog.dismiss()
        if(dialog.activity.deviceModel.addOn!="{}") {
            val addOn = JSONObject(dialog.activity.deviceModel.addOn)
            if(addOn.has("id")){
                // The progress indicator is shown before the token step and is only cleared by the
                // listeners that handle the response.
                dialog.activity.showInfinityProgress()
                // DeletePlugRefreshAction is a () -> Unit that builds and queues the DELETE
                // request, and refreshToken is given it as its callback.
                RecipeApplication.refreshToken(DeletePlugRefreshAction(this, addOn))
            }
        }
    }
}
