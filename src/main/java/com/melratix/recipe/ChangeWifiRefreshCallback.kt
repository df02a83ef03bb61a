/*
 * This function object is handed to the token refresh for the Wi-Fi change. When invoked, it sends
 * the same communication-id GET as the hub flow, but with listeners that either continue into the
 * change-ap post or report a Wi-Fi failure.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

class ChangeWifiRefreshCallback(val outer: ChangeWifiClickListener) : () -> Unit {
    override fun invoke() {
        val request = ChangeWifiCommunicationIdRequest(
            this,
            Request.Method.GET,
            "https://api.lightapp.example/prod/hubs/" + outer.dialog.activity.deviceModel.hid + "/communication/id",
            ChangeWifiCommunicationIdResponseListener<Any>(
                this
            ),
            ChangeWifiCommunicationIdErrorListener(this))
        // This is a single attempt with this timeout. On timeout,
        // ChangeWifiCommunicationIdErrorListener runs.
        val socketTimeout = 20000//20 seconds, no retries
        val policy = DefaultRetryPolicy(
            socketTimeout,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.retryPolicy = policy
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(request)
    }

}
