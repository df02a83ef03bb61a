/*
 * Sends one control command to a device by wrapping the control string in a JSON body and PUTting
 * it to the device's URL; the control listeners then trigger a refresh.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class ControlTask(internal val activity: ApplianceSettopboxActivity, private val control: String) : () -> Unit {
    override fun invoke() {
        val body = JSONObject()
        body.put("control", control)
        val jsonObjectRequest = ApplianceSettopboxActivityControlJsonRequest(this,body, Request.Method.PUT, "https://api.appliance-cloud.example/prod/ir-devices/" + activity.deviceModel.did, body,
            ControlJsonResponseListener(this),
            ControlJsonErrorListener(this))

        // This uses the same 20-second, no-retry policy as the refresh request, so the PUT is not
        // resent on timeout.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(jsonObjectRequest)
    }

}
