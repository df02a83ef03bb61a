package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.Volley

class RefreshByServerLambda(val activity: ApplianceBlindActivity) : () -> Unit {
    override fun invoke() {
        val request = ApplianceBlindActivityRefreshStringRequest(
            Request.Method.GET,
            "https://api.appliance-cloud.example/prod/hubs/" + activity.deviceModel.hid + "/blinds/" + activity.deviceModel.did,
            ApplianceBlindActivityRefreshResponseListener(this),
            RefreshErrorListener(this))

        // Timeout of 20000 ms, zero retries, multiplier 1: the GET fails once after 20 s.
        request.setRetryPolicy(DefaultRetryPolicy(20000, 0, 1f))
        // Each refresh creates its own request queue.
        Volley.newRequestQueue(activity).add(request)
    }
}
