/*
 * Sends a PUT that cancels the pending switch search for the activity's group, using the body
 * {"allocated": {"groupId": gid}}. When the server answers, it clears the dialog's cancelingSwitch
 * flag. As a Function0 it does nothing until a caller invokes it.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class LightsGroupDetailActivityCancelSwitchAction(private val dialog: LightsGroupDetailActivity.AddSwitchDialog) :
    Function0<Unit> {
    override fun invoke() {
        val cancelJsonObject = JSONObject()
        val allocatedJsonObject = JSONObject()
        allocatedJsonObject.put("groupId", dialog.activity.gid)
        cancelJsonObject.put("allocated", allocatedJsonObject)
        val queue = RecipeApplication.requestQueue
        val request = LightsGroupDetailActivityCancelSwitchRequest(
            this,
            cancelJsonObject,
            Request.Method.PUT,
            "https://api.lightgroup.example/prod/switches/search/cancel",
            cancelJsonObject,
            Response.Listener {
                // The flag is cleared on success and on error alike, so a failed cancel never
                // leaves the dialog marked as still cancelling.
                dialog.cancelingSwitch = false
            }, Response.ErrorListener {
                dialog.cancelingSwitch = false
            }
        )
        // The 20000 ms timeout with 0 retries means the PUT is attempted once only.
        request.retryPolicy =
            DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }
}
