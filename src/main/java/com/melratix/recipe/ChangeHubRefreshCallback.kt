package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class ChangeHubRefreshCallback(val outer: ChangeHubClickListener) : () -> Unit {
    /**
     * Runs as the token-refresh callback, so the request's headers pick up the refreshed token.
     */
    override fun invoke() {
        val request = ChangeHubCommunicationIdRequest(
            this,
            Request.Method.GET,
            "https://api.lightapp.example/prod/hubs/"  + outer.dialog.activity.deviceModel.hid + "/communication/id",
            ChangeHubCommunicationIdResponseListener<Any>(this),
            ChangeHubCommunicationIdErrorListener(this)
        )
        val socketTimeout = 20000//20 seconds, no retries
        // Timeout is in milliseconds. 0 retries means one 20 s attempt, then the error listener.
        val policy = DefaultRetryPolicy(
            socketTimeout,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        request.retryPolicy = policy
        // One shared queue is reused across calls.
        sharedQueue(outer.dialog.activity).add(request)
    }

    private companion object {
        @Volatile
        private var queue: RequestQueue? = null

        private fun sharedQueue(context: Context): RequestQueue =
            queue ?: synchronized(this) {
                queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
            }
    }
}
