/*
 * Runs as a callback that takes the scan's JSON response and POSTs its plug fields to the device's
 * plugs endpoint. Success is handled by PlugAddedListener and failure by
 * ScanRefreshActionErrorListener. The device id comes from the activity's deviceModel.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class ScanRefreshAction(
    val scanResponse: ScanResponseListener,
    private val response: String?
) : () -> Unit {
    override fun invoke() {
        // getJSONObject, getInt and getString throw JSONException when "data" or any of the four
        // fields is missing or has the wrong type.
        val jsonObject = JSONObject(response)
        val dataObject = jsonObject.getJSONObject("data")
        val jsonBody = JSONObject()
        jsonBody.put("searchAddress", dataObject.getInt("searchAddress"))
        jsonBody.put("mac", dataObject.getString("mac"))
        jsonBody.put("electType", dataObject.getString("electType"))
        jsonBody.put("functionType", dataObject.getInt("functionType"))
        val queue = RecipeApplication.requestQueue
        val request = ScanRefreshActionPlugJsonRequest(this,
            jsonBody,
            Request.Method.POST,
            "https://api.appliance-cloud.example/prod/ir-devices/"
                    + scanResponse.scanRequest.scanPlug.dialog.activity.deviceModel.did
                    + "/plugs",
            jsonBody,
            PlugAddedListener(this),
            ScanRefreshActionErrorListener(this))

        // Waits up to 20 s and never retries, so the add-plug POST is sent only once.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(request)
    }
}
