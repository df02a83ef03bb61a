/*
 * Asks the server to cancel a pending switch search for the dialog's device with one PUT carrying
 * the allocation object; success and failure alike only reset the dialog's cancelingSwitch flag.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class CancelSwitchAction(private val dialog: LightDetailActivity.AddSwitchDialog) : () -> Unit {

    override fun invoke() {
        val allocatedJsonObject = JSONObject()
        val allocated = JSONObject()
        // A hub is sent as hubId from hid, any other device as nodeId from did.
        if (dialog.activity.hub) allocated.put("hubId", dialog.activity.deviceModel.hid)
        else allocated.put("nodeId", dialog.activity.deviceModel.did)
        allocatedJsonObject.put("allocated", allocated)
        val queue = RecipeApplication.requestQueue
        val request = CancelSwitchRequest(
            this, allocatedJsonObject, Request.Method.PUT, "https://api.lighting-service.example/prod/switches/search/cancel", allocatedJsonObject,
            Response.Listener<JSONObject> {
                dialog.cancelingSwitch = false
            },
            Response.ErrorListener {
                dialog.cancelingSwitch = false
            })
        // A 20000 ms timeout with zero retries means the cancel is attempted only once.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }
}
