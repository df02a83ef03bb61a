/*
 * Invoked as a function, starts fetching the user's hubs and nodes. It builds an authenticated
 * GET, wires success to DeviceResponseListener and failure to the error toast, and enqueues it
 * without waiting.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

internal class RefreshByServerAction(val activity: AddTimerActivity) : () -> Unit {

    /**
     * Refresh hubs and nodes from server
     */
    override fun invoke() {
        val url = "https://api.recipe-backend.example/prod/users/devices"

        val strReq = DeviceStringRequest(this, Request.Method.GET, url, DeviceResponseListener(this),
            AddTimerActivityDeviceErrorListener(this))

        // Uses a 20-second timeout with zero retries, so a single failed attempt goes straight to
        // the error listener.
        strReq.retryPolicy = DefaultRetryPolicy(
            20 * 1000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(strReq)
    }
}
