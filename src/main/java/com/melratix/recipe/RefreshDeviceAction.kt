/*
 * Fetches the user's device list when invoked as a no-argument function. It builds a GET request
 * wired to the device success and error listeners and puts it on the shared application queue.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.melratix.recipe.application.RecipeApplication

class RefreshDeviceAction(val activity: AddScheduleActivity) : () -> Unit{
    override fun invoke() {
        refreshDevices()
    }
    fun refreshDevices (){
        val getDeviceUrl= "https://api.vendor.example/prod/users/devices"
        val stringRequest = DeviceStringRequest(
                this,
                Request.Method.GET,
                getDeviceUrl,
                DeviceStringRequestListener(this),
                DeviceErrorListener(this))
        // A 20-second timeout with zero retries, so one slow or failed attempt goes straight to
        // the error listener.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // Add the request to the RequestQueue.
        RecipeApplication.requestQueue.add(stringRequest)
    }
}
