/*
 * Starts an automatic refresh: invoking the action queues a device-list GET whose listeners sync
 * the fragment's database and models and then chain a schedule fetch, while a failure dismisses
 * the progress indicator and shows a toast.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

/**
 * Each invocation sends one device-list GET through the app's one request queue.
 */
internal class MainFragmentAutoRefreshByServerAction(val fragment: MainFragmentAuto): () -> Unit {
    val outer get() = fragment

    override fun invoke() {
        //set device
        val queue = RecipeApplication.requestQueue
        val retry = DeviceStringRequest(this, Request.Method.GET, "https://api.recipe-app.example/prod/users/devices", DeviceStringResponseListener(this), DeviceStringErrorListener(this))
        retry.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(retry)
    }
}
