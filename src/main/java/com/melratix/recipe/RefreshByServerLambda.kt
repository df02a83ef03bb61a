/*
 * Fetches one blind's current state over Volley with a GET to the hubs endpoint. The success and
 * error listeners get this lambda, so they can reach the activity.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

class RefreshByServerLambda(val activity: ApplianceBlindActivity) : () -> Unit {
    companion object {

        /**
         * Always returns the application-wide queue, whatever activity is passed.
         */
        @Synchronized
        private fun requestQueue(activity: ApplianceBlindActivity): com.android.volley.RequestQueue =
            RecipeApplication.requestQueue
    }

    override fun invoke() {
        val request = ApplianceBlindActivityRefreshStringRequest(
            Request.Method.GET,
            "https://api.appliance-cloud.example/prod/hubs/" + activity.deviceModel.hid + "/blinds/" + activity.deviceModel.did,
            ApplianceBlindActivityRefreshResponseListener(this),
            RefreshErrorListener(this))

        // Waits 20000 ms with zero retries, so there is one attempt and the backoff multiplier
        // never comes into play.
        request.setRetryPolicy(DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // The request goes to the app's one request queue.
        requestQueue(activity).add(request)
    }
}
