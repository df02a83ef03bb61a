package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.Volley

/**
 * Each invocation builds a new Volley queue and sends one device-list GET.
 */
internal class MainFragmentAutoRefreshByServerAction(val fragment: MainFragmentAuto): () -> Unit {
    val outer get() = fragment

    override fun invoke() {
        //set device
        val queue = Volley.newRequestQueue(fragment.mainActivity)
        val retry = DeviceStringRequest(this, Request.Method.GET, "https://api.recipe-app.example/prod/users/devices", DeviceStringResponseListener(this), DeviceStringErrorListener(this))
        // 20 s timeout with zero retries, so one failure goes straight to the error listener.
        retry.retryPolicy = DefaultRetryPolicy(20000, 0, 1F)
        queue.add(retry)
    }
}
