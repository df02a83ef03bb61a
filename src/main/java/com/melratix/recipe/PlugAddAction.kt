/*
 * Invoked as a function, it turns a scan reply into a plug registration. It takes searchAddress,
 * mac, electType and functionType from the reply's data object and POSTs them to the device's
 * plugs endpoint. Both result listeners hold this action and reach the dialog through
 * responseListener.scanner.starter.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class PlugAddAction(val responseListener: PlugScanResponseListener, private val response: String): () -> Unit {
    override fun invoke() {
        // data
        val data = JSONObject(response).getJSONObject("data")
        val jsonObject = JSONObject().apply {
            put("searchAddress", data.getInt("searchAddress"))
            put("mac", data.getString("mac"))
            put("electType", data.getString("electType"))
            put("functionType", data.getInt("functionType"))
        }

        // add action
        responseListener.scanner.starter.dialog.activity.run {
            // add plug
            val request = AuthenticatedJsonRequest(this@PlugAddAction, jsonObject, Request.Method.POST, "https://api.plughub.example/prod/ir-devices/${deviceModel.did}/plugs",
                    jsonObject,
                    PlugAddSuccessListener(this@PlugAddAction),
                    PlugAddActionErrorListener(this@PlugAddAction))

            // timeout and retry setting
            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // The retry policy set above gives one attempt with a 20000 ms timeout and no retries,
            // as in CancelPlugAction.
            RecipeApplication.requestQueue.add(request)

        }
    }

}
