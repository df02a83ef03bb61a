/*
 * Invoked as a no-argument function, it sends the activity's hub id as a wifiId JSON body to two
 * endpoints through the app-wide Volley queue. The factory call hands this callback to its request
 * and its response and error listeners. The registration-mode finish call reports to listeners
 * that ignore its errors.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request.Method
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class StopZigbeeCallback(
    val activity: AddLightActivity,
    val dismissProgress: Boolean
) : () -> Unit {

    override fun invoke() {
        JSONObject().apply {
            // The same JSONObject is the body of both requests, so it must hold every field either
            // call needs before they are queued.
            put("wifiId", activity.hubId)

            val factoryResetRequest = StopZigbeeRequest(
                this@StopZigbeeCallback,
                this,
                Method.POST,
                "https://api.vendor.example/prod/system/factory",
                this,
                StopZigbeeResponseListener(this@StopZigbeeCallback),
                StopZigbeeErrorListener(this@StopZigbeeCallback)
            )
            // The timeout is in milliseconds, so a request with no reply fails after one 20-second
            // attempt.
            factoryResetRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                // Disable retries.
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // The queue runs requests side by side, so the factory reset and the finish call run
            // with no ordering between them.
            RecipeApplication.requestQueue.add(factoryResetRequest)

            // This request is not given the callback, so its outcome cannot reach the activity.
            val finishRequest = StopZigbeeSecondRequest(
                this,
                Method.POST,
                "https://api.vendor.example/prod/wifibulb/sub-bulb-regist-mode/finish",
                this,
                StopZigbeeEmptyListener,
                RegistrationFinishErrorListener
            )
            finishRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                // Disable retries.
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            RecipeApplication.requestQueue.add(finishRequest)
        }
    }

}
