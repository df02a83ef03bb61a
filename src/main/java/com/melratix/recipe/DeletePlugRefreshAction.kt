/*
 * Builds the DELETE request for the plug whose id comes from the addOn JSON and puts it on the
 * app-wide Volley queue, wiring in the success and error listeners that share this action.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class DeletePlugRefreshAction(val clickListener: ApplianceProjectorActivityDeletePlugDialogClickListener, val addOn: JSONObject): () -> Unit {
    override fun invoke() {
        // getString throws if "id" is missing, but the click listener only creates this action
        // after checking has("id").
        val request =  DeletePlugRequest(
            this,
            Request.Method.DELETE,
            "https://api.appliance-hub.example/prod/plugs/${addOn.getString("id")}",
            ApplianceProjectorActivityDeletePlugSuccessListener(this),
            DeletePlugErrorListener(this)
        )
        // The request gets a 20000 ms timeout and 0 retries, so it makes a single attempt, and the
        // backoff multiplier has no effect.
        request.retryPolicy = DefaultRetryPolicy(20000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(request)
    }
}
