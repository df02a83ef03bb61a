/*
 * Builds and queues the rename validation request when RecipeApplication.refreshToken invokes it.
 * The friendly name goes into a JSON body that is POSTed. Success goes to a
 * RenameDialogSaveResponseListener and failure goes to RenameErrorListener.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class RenameRequestLambda(val clickListener: LightsGroupDetailActivityRenameDialogClickListener, private val friendlyName: String) : () -> Unit {

    override fun invoke() {
        val jsonObject = JSONObject()
            jsonObject.put("friendlyName", friendlyName)
        // Request body of rename request
        val renameRequest = RenameDialogJsonRequest(
            RenameDialogSaveTask(clickListener, friendlyName),
            jsonObject,
            Request.Method.POST,
            "https://api.vendor.example/prod/system/alexa-naming-rule-validation",
            jsonObject,
            RenameDialogSaveResponseListener<JSONObject>(RenameDialogSaveTask(clickListener, friendlyName), jsonObject), RenameErrorListener(this)
        )
        // Handle request timeout
        renameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Send rename request
        RecipeApplication.requestQueue.add(renameRequest)
    }

}
