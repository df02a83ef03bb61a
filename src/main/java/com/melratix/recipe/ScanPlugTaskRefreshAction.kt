package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.Volley

import org.json.JSONObject

internal class ScanPlugTaskRefreshAction(
    val listener: ScanPlugTaskResponseListener,
    private val response: String) : () -> Unit {

    override fun invoke() {
        // Expects a data object holding searchAddress, mac, electType and functionType. A missing
        // key throws JSONException.
        val json = JSONObject(response).getJSONObject("data")
        val jsonRequest = JSONObject()
        jsonRequest.put("searchAddress", json.getInt("searchAddress"))
        jsonRequest.put("mac", json.getString("mac"))
        jsonRequest.put("electType", json.getString("electType"))
        jsonRequest.put("functionType", json.getInt("functionType"))
        // post new plug to server
        var add = ScanPlugTaskAddPlugJsonRequest(this, jsonRequest, Request.Method.POST, "https://api.cookware.example/prod/ir-devices/" +
                "${listener.request.action.dialog.activity.deviceModel.did}/plugs",
            jsonRequest, ScanPlugTaskAddPlugSuccessListener(this), ScanPlugTaskAddPlugErrorListener(this))
        //20 secs
        add.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, 1f)

        // Add to RequestQueue.
        Volley.newRequestQueue(listener.request.action.dialog.activity).add(add)
    }

}
