/*
 * Registers the switch found by a scan. It copies the scan response's data fields into the
 * handler's shared allocation object, then POSTs that object. Success goes to
 * RegisterSwitchSuccessListener and failure to RegisterSwitchErrorListener.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class RegisterSwitchAction(val listener: ScanSwitchResponseListener, private val response: JSONObject?
) : () -> Unit {
    override fun invoke() {
        // Throws if response is null or has no data object; the getters below also throw on a
        // missing key.
        val data: JSONObject = response!!.getJSONObject("data")
        // These puts change handler.allocatedJsonObject in place, so the added keys stay in it
        // afterwards.
        listener.handler.allocatedJsonObject.put("searchAddress", data.getInt("searchAddress"))
        listener.handler.allocatedJsonObject.put("mac", data.getString("mac"))
        listener.handler.allocatedJsonObject.put("electType", data.getString("electType"))
        listener.handler.allocatedJsonObject.put("functionType", data.getInt("functionType"))
        val request = RegisterSwitchRequest(this, Request.Method.POST, "https://api.lighting-service.example/prod/switches", listener.handler.allocatedJsonObject,
            RegisterSwitchSuccessListener(this),
            RegisterSwitchErrorListener(this)
        )
        // Same policy as the cancel call: 20000 ms timeout and no retry.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(request)
    }

}
