/*
 * Sends one control command for the appliance. invoke puts the control string into a JSON object
 * under "control" and PUTs it to the device's URL. The reply goes to SendControlResponseListener
 * or SendControlErrorListener, each built with this action so it can reach the activity and
 * control.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ApplianceHumidActivitySendControlAction(val activity: ApplianceHumidActivity, val control: String): () -> Unit {

    override fun invoke() {
        val params = JSONObject()
        params.put("control", control)

        val jsonObjectRequest = SendControlJsonRequest(
            action = this,
            jsonObject = params,
            method = Request.Method.PUT,
            url = "https://api.device-cloud.example/prod/ir-devices/" + activity.deviceModel.did,
            body = params,
            listener = SendControlResponseListener(this),
            errorListener = SendControlErrorListener(this)
        )

        // With a 20000 ms timeout and no retries, a command that times out is not sent again by
        // Volley.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(jsonObjectRequest)
    }

}
