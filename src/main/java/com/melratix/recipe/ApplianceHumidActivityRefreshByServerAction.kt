package com.melratix.recipe

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * GETs the appliance record whose URL ends in the activity's deviceModel.did.
 */
class ApplianceHumidActivityRefreshByServerAction(val activity: ApplianceHumidActivity): () -> Unit {

    override fun invoke() {
        val jsonObjectRequest = ApplianceRefreshStringRequest(
            action = this,
            method = Request.Method.GET,
            url = "https://api.device-cloud.example/prod/ir-devices/" + activity.deviceModel.did,
            listener = ApplianceHumidActivityRefreshByServerResponseListener(this),
            errorListener = RefreshByServerErrorListener(this)
        )

        // 20-second timeout, zero retries, backoff 1: one attempt, then TimeoutError.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1f)
        queueFor(activity).add(jsonObjectRequest)
    }

    private companion object {
        private var queue: RequestQueue? = null

        @Synchronized
        private fun queueFor(context: Context): RequestQueue =
            queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
    }
}
