/*
 * Registers the plug found by the scan. It parses the scan response's data object, copies four
 * fields into a new JSON body, and queues a POST to the device's plugs endpoint. The success and
 * error listeners reach the dialog back through this action's listener.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class StartScanPlugRefreshAction(
    val listener: StartScanPlugSearchListener,
    private val response: String?
) : () -> Unit {

    override fun invoke() {
        // 검색된 플러그 등록 요청
        val jsonObject = JSONObject(response).getJSONObject("data")

        val requestBody = JSONObject()
        requestBody.put("searchAddress", jsonObject.getInt("searchAddress"))
        requestBody.put("mac", jsonObject.getString("mac"))
        requestBody.put("electType", jsonObject.getString("electType"))
        requestBody.put("functionType", jsonObject.getInt("functionType"))

        val request = StartScanPlugJsonRequest(
            this,
            requestBody,
            Request.Method.POST,
            "https://api.appliance-cloud.example/prod/ir-devices/${listener.request.starter.dialog.activity.deviceModel.did}/plugs",
            requestBody,
            ScanPlugAddSuccessListener(this),
            ScanPlugAddErrorListener(this)
        )

        // The request has a 20 second timeout and no retries.
        request.setRetryPolicy(DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        RecipeApplication.requestQueue.add(request)
    }
}
