/*
 * Refreshes the humidifier screen from the server with a GET on the device's path.
 * ApplianceHumidActivityRefreshByServerResponseListener handles the reply and writes it to the
 * local database. RefreshByServerErrorListener handles failures.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

class ApplianceHumidActivityRefreshByServerAction(val activity: ApplianceHumidActivity): () -> Unit {

    override fun invoke() {
        val jsonObjectRequest = ApplianceRefreshStringRequest(
            action = this,
            method = Request.Method.GET,
            url = "https://api.device-cloud.example/prod/ir-devices/" + activity.deviceModel.did,
            listener = ApplianceHumidActivityRefreshByServerResponseListener(this),
            errorListener = RefreshByServerErrorListener(this)
        )

        // A 20000 ms timeout with zero retries means one attempt per refresh.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(jsonObjectRequest)
    }

}
