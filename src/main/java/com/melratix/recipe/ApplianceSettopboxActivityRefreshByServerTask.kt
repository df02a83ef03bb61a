/*
 * Fetches a device's current state from the cloud API with a GET on its did, routing the reply to
 * the refresh response and error listeners.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

internal class ApplianceSettopboxActivityRefreshByServerTask(internal val activity: ApplianceSettopboxActivity) : () -> Unit {
    override fun invoke() {
        val stringRequest = RefreshStringRequest(this, Request.Method.GET, "https://api.appliance-cloud.example/prod/ir-devices/" + activity.deviceModel.did,
            ApplianceSettopboxActivityRefreshByServerResponseListener(this),
            ApplianceSettopboxActivityRefreshByServerErrorListener(this))

        // A 20-second timeout with zero retries means a slow request fails once to the error
        // listener instead of being sent again.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(stringRequest)
    }

}
