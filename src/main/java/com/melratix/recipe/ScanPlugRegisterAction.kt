/*
 * Registers a scanned plug by reading searchAddress, mac, electType and functionType from the scan
 * response's data object and posting them as JSON to the device's plugs endpoint. The outcome goes
 * to RegisterPlugSuccessListener or RegisterPlugErrorListener, both of which reach the dialog
 * through this action's listener.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class ScanPlugRegisterAction(
    val listener: ScanPlugCallbackResponseListener,
    private val response: String?
) : () -> Unit {

    override fun invoke() {
        // A malformed response or a missing or mistyped field throws JSONException here, before
        // any request is made.
        val jsonData = JSONObject(response).getJSONObject("data")
        val bodyRequest = JSONObject()
        bodyRequest.put("searchAddress", jsonData.getInt("searchAddress"))
        bodyRequest.put("mac", jsonData.getString("mac"))
        bodyRequest.put("electType", jsonData.getString("electType"))
        bodyRequest.put("functionType", jsonData.getInt("functionType"))
        val registerRequest = RegisterPlugRequest(
            this, bodyRequest, Request.Method.POST,
            "https://api.appliance-cloud.example/prod/ir-devices/" + ApplianceSettopboxActivity.getDeviceModel(
                listener.callback.task.dialog.activity
            ).did + "/plugs", bodyRequest, RegisterPlugSuccessListener(this),
            RegisterPlugErrorListener(this)
        )
        // 20 s timeout and no retries, so the registration POST is not sent a second time.
        registerRequest.retryPolicy =
            DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(registerRequest)
    }
}
