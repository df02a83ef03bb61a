package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Each invocation reuses one shared Volley queue and sends one device-list GET.
 */
internal class MainFragmentAutoRefreshByServerAction(val fragment: MainFragmentAuto): () -> Unit {
    val outer get() = fragment

    private companion object {
        private var sharedQueue: RequestQueue? = null

        @Synchronized
        private fun queueFor(fragment: MainFragmentAuto): RequestQueue =
            sharedQueue ?: Volley.newRequestQueue(fragment.mainActivity.applicationContext).also { sharedQueue = it }
    }

    override fun invoke() {
        //set device
        val queue = queueFor(fragment)
        val retry = DeviceStringRequest(this, Request.Method.GET, "https://api.recipe-app.example/prod/users/devices", DeviceStringResponseListener(this), DeviceStringErrorListener(this))
        // 20 s timeout with zero retries, so one failure goes straight to the error listener.
        retry.retryPolicy = DefaultRetryPolicy(20000, 0, 1F)
        queue.add(retry)
    }
}
