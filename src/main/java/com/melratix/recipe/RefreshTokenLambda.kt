/*
 * Runs as the callback given to RecipeApplication.refreshToken after a plug search succeeds. It
 * reads the plug's properties from the search response and posts them to register the plug under
 * the activity's device. PlugAddResponseListener and PlugAddErrorListener handle the outcome and
 * reach the dialog back through searchListener.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class RefreshTokenLambda(val searchListener: PlugSearchResponseListener, val response: String) : () -> Unit {
    /**
     * Expects the response to be a JSON object holding a "data" object; getJSONObject, getInt and
     * getString throw JSONException if a field is missing.
     */
    override fun invoke() {
        // Obtain the response data
        val jsonObject = JSONObject(response).getJSONObject("data")
        // Construct the mappings
        val mappings = JSONObject()
        // Obtain the properties that are supported by the plug
        val searchAddress: Int = jsonObject.getInt("searchAddress")
        val mac: String = jsonObject.getString("mac")
        val electType: String = jsonObject.getString("electType")
        val functionType: Int = jsonObject.getInt("functionType")
        mappings.put("searchAddress", searchAddress)
        mappings.put("mac", mac)
        mappings.put("electType", electType)
        mappings.put("functionType", functionType)
        // Make request to the REST API
        val postRequestAdd: JsonObjectRequest = PlugJsonRequest(
                this,
                mappings,
                Request.Method.POST,
                "https://api.appliance-cloud.example/prod/ir-devices/" +
                        searchListener.scanner.startScan.dialog.activity.deviceModel.did + "/plugs",
                mappings,
                PlugAddResponseListener(this),
                PlugAddErrorListener(this)
        )
        // Waits 20000 ms and makes no retries, so a slow server yields one TimeoutError for
        // PlugAddErrorListener rather than a repeated POST.
        postRequestAdd.retryPolicy = DefaultRetryPolicy(
                20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        val requestQueue: RequestQueue =
                RecipeApplication.requestQueue
        requestQueue.add(postRequestAdd)
    }

}
