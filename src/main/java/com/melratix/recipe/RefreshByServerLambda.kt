package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.Volley

class RefreshByServerLambda(val activity: ApplianceBlindActivity) : () -> Unit {
    companion object {
        private var queue: com.android.volley.RequestQueue? = null

        @Synchronized
        private fun requestQueue(activity: ApplianceBlindActivity): com.android.volley.RequestQueue =
            queue ?: Volley.newRequestQueue(activity.applicationContext).also { queue = it }
    }

    override fun invoke() {
        val request = ApplianceBlindActivityRefreshStringRequest(
            Request.Method.GET,
            "https://api.appliance-cloud.example/prod/hubs/" + activity.deviceModel.hid + "/blinds/" + activity.deviceModel.did,
            ApplianceBlindActivityRefreshResponseListener(this),
            RefreshErrorListener(this))

        // Timeout of 20000 ms, zero retries, multiplier 1: the GET fails once after 20 s.
        request.setRetryPolicy(DefaultRetryPolicy(20000, 0, 1f))
        // All refreshes share one application-wide request queue.
        requestQueue(activity).add(request)
    }
}
