/*
 * Runs as the callback that ScanPlugActionResponseListener hands to
 * RecipeApplication.refreshToken, turning the scan reply into a registration call. invoke copies
 * four fields into a new JSON body and posts it to a URL built from deviceModel.did, with a
 * 20-second timeout and no retries. Success goes to AddPlugSuccessListener and failure to
 * ScanPlugActionAddPlugErrorListener, and both are given this action.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class ScanPlugActionRefreshAction(
    val listener: ScanPlugActionResponseListener,
    private val response: String) : () -> Unit {

    override fun invoke() {
        // Expects a data object holding searchAddress, mac, electType and functionType. A missing
        // key throws JSONException.
        val json = JSONObject(response).getJSONObject("data")
        val jsonRequest = JSONObject()
        // searchAddress and functionType are read as ints, so a non-numeric value throws
        // JSONException before any request is sent.
        jsonRequest.put("searchAddress", json.getInt("searchAddress"))
        jsonRequest.put("mac", json.getString("mac"))
        jsonRequest.put("electType", json.getString("electType"))
        jsonRequest.put("functionType", json.getInt("functionType"))
        // post new plug to server
        var add = AddPlugJsonRequest(this, jsonRequest, Request.Method.POST, "https://api.cookware.example/prod/ir-devices/" +
                "${listener.request.action.dialog.activity.deviceModel.did}/plugs",
            jsonRequest, AddPlugSuccessListener(this), ScanPlugActionAddPlugErrorListener(this))
        //20 secs
        add.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // Add to RequestQueue.
        RecipeApplication.requestQueue.add(add)
    }

}
