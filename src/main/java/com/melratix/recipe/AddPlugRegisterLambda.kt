/*
 * Builds and sends the plug-registration request from the scan response. It copies searchAddress,
 * mac, electType and functionType out of the response's "data" object into a fresh body. It then
 * POSTs that body to the device's plugs endpoint, and AddPlugResponseListener or
 * AddPlugErrorListener handles the result.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class AddPlugRegisterLambda (val owner: ScanPlugResponseListener, private val response: String?) : () -> Unit{
    override fun invoke() {
            // If "data" or any copied field is missing, these getters throw JSONException before
            // any request is sent.
            val responseJson = JSONObject(response)
            val plugJson = responseJson.getJSONObject("data")

            val newJson = JSONObject()
            newJson.put("searchAddress",plugJson.getInt("searchAddress"))
            newJson.put("mac",plugJson.getString("mac"))
            newJson.put("electType", plugJson.getString("electType"))
            newJson.put("functionType", plugJson.getInt("functionType"))

            val url = "https://api.plug-service.example/prod/ir-devices/" + owner.owner.owner.owner.owner.deviceModel.did + "/plugs"

            val jsonObjectRequest = ScanPlugJsonRequest(this, newJson, Request.Method.POST, url, newJson, AddPlugResponseListener(this), AddPlugErrorListener(this))


            // With no retries, one 20 s timeout reaches AddPlugErrorListener as a TimeoutError.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            RecipeApplication.requestQueue.add(jsonObjectRequest)
    }
}
