/*
 * Starts a blind scan by hiding the refresh row and posting a request to enter sub-device
 * registration mode, with the activity's hubId as wifiId. The same JSONObject is passed to
 * BlindScanSuccessListener, which reuses it as the scan body. refreshCounter tells that listener
 * whether to restart a running countdown.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * Implements () -> Unit, so it can be called like a plain function.
 */
class StartScanBlindAction(val activity: AddApplianceActivity, val refreshCounter: Boolean) :
        () -> Unit {

    override fun invoke() {
        activity.findViewById<LinearLayout>(R.id.refresh).visibility = View.GONE
        // create json object
        val jsonObject = JSONObject()
        jsonObject.put("wifiId", activity.hubId)
        // send enter regist sub device mode request
        val registSubDeviceModeRequest = ScanBlindJsonRequest(this, jsonObject, Request.Method.POST,
                "https://api.vendor.example/prod/wifibulb/sub-bulb-regist-mode/enter", jsonObject,
                BlindScanSuccessListener(this, jsonObject), BlindScanErrorListener(this))
        // One 20-second attempt with no retries.
        registSubDeviceModeRequest.retryPolicy = DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(registSubDeviceModeRequest)
    }
}
