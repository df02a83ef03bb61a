/*
 * Builds a JSON control command for a blind from the activity's device model, the chosen control
 * and an optional percent. It then POSTs the command to the control endpoint and adds it to the
 * application's request queue. The response and error listeners get this lambda, so they can toast
 * and refresh the same activity.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customView.ReselectSpinner

import org.json.JSONObject

class SendControlLambda(val activity: ApplianceBlindActivity, private val control: String, private val percent: Int) : () -> Unit {
    override fun invoke() {
        val jsonObject = JSONObject().apply {
            put("wifiId", activity.deviceModel.hid)
            put("nodeId", activity.deviceModel.did)
            put("address", activity.deviceModel.address)
            // The device model's contents string is parsed as JSON, and its functionType is sent
            // as an integer.
            put("functionType", JSONObject(activity.deviceModel.contents).getInt("functionType"))
            put("control", control)
            // A percent of -1 leaves the key out. The channel then comes from the spinner:
            // position 0 sends 15, and position 3 sends 2.
            if(percent != -1) put("percent", percent)
            // Spinner position selects the channel number
            put("channel", arrayOf(15, 0, 1, 2, 3, 4, 5, 6)[activity.findViewById<ReselectSpinner>(R.id.spinner).selectedItemPosition])
        }

        val request = ApplianceBlindActivityControlJsonRequest(
            this,
            jsonObject,
            Request.Method.POST,
            "https://api.appliance-cloud.example/prod/control/zb",
            jsonObject,
            ApplianceBlindActivityControlResponseListener(this),
            ApplianceBlindActivityControlErrorListener(this))

        // There is one attempt of up to 20000 ms, with no retries.
        request.setRetryPolicy(DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        RecipeApplication.requestQueue.add(request)
    }
}
