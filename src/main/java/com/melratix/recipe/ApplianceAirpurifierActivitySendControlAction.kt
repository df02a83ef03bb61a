/*
 * Sends one control command for the activity's device as a PUT whose JSON body is {"control":
 * control}. The outcome goes to ControlResponseListener and ControlErrorListener. The request has
 * a 20000 ms timeout, no retries, and joins the app's shared queue.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * send control action
 */
internal class ApplianceAirpurifierActivitySendControlAction(val activity: ApplianceAirpurifierActivity, val control: String) : () -> Unit {

    override fun invoke() {
        val jsonRequest = JSONObject()
        jsonRequest.put("control", control)
        val requestJsonObject: ControlJsonRequest = ControlJsonRequest(jsonRequest, Request.Method.PUT, "https://api.appliance-service.example/prod/ir-devices/" + activity.deviceModel.did, jsonRequest,
            ControlResponseListener(this), ControlErrorListener(this))
        requestJsonObject.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(requestJsonObject)
    }

}
