/*
 * Asks the server to put the hub into sub-bulb registration mode, sending only hubId, with
 * ZigbeeResponseListener and ZigbeeErrorListener handling the outcome.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class StartScanZigbeeAction(val activity: AddLightActivity) : () -> Unit {
    override fun invoke() {
        val jsonRequest = JSONObject()

        jsonRequest.put("wifiId", activity.hubId)

        // The same jsonRequest object goes to the response listener, which later adds the found
        // device's fields to it.
        val request = StartScanZigbeeRequest(this, jsonRequest, Request.Method.POST,
                "https://api.bulbvendor.example/prod/wifibulb/sub-bulb-regist-mode/front", jsonRequest,
                ZigbeeResponseListener(this, jsonRequest), ZigbeeErrorListener(this))

        // One attempt with a 20-second timeout.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        RecipeApplication.requestQueue.add(request)
    }
}
