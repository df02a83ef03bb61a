package com.melratix.recipe

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

internal class ApplianceAirpurifierActivityRefreshByServerAction(val activity: ApplianceAirpurifierActivity) : () -> Unit {

    override fun invoke() {
        val stringRequest = ApplianceAirpurifierActivity.RefreshStringRequest(this, Request.Method.GET, "https://api.appliance-service.example/prod/ir-devices/" + activity.deviceModel.did,
            ApplianceAirpurifierActivityDeviceResponseListener(this), ApplianceAirpurifierActivityDeviceErrorListener(this))
        // 20-second timeout and zero retries, so a slow server gives one TimeoutError instead of
        // repeated GETs.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0,
            1.0f)
        sharedQueue(activity).add(stringRequest)
    }

    private companion object {
        private var queue: RequestQueue? = null

        @Synchronized
        private fun sharedQueue(context: Context): RequestQueue =
            queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
    }
}
