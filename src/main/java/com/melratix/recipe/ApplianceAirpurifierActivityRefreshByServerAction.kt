/*
 * Invoking this action queues one GET for the device's did. Its response listener stores the reply
 * in the device table and reloads the screen, and its error listener hides the progress and may
 * close the screen.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

internal class ApplianceAirpurifierActivityRefreshByServerAction(val activity: ApplianceAirpurifierActivity) : () -> Unit {

    override fun invoke() {
        // Passing this lets both listeners reach the activity.
        val stringRequest = ApplianceAirpurifierActivity.RefreshStringRequest(this, Request.Method.GET, "https://api.appliance-service.example/prod/ir-devices/" + activity.deviceModel.did,
            ApplianceAirpurifierActivityDeviceResponseListener(this), ApplianceAirpurifierActivityDeviceErrorListener(this))
        // 20-second timeout and zero retries, so a slow server gives one TimeoutError instead of
        // repeated GETs.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(stringRequest)
    }

}
