/*
 * Handles the confirm click of the delete-switch dialog. It first dismisses the dialog, and sends
 * a request only when the device's addOn JSON carries an "id". In that case it shows the progress
 * indicator, refreshes the token, and then sends a PUT to the switches endpoint for that id, with
 * an "allocated" body naming the hub or the node. One DeleteSwitchAction is shared by the request
 * and by both of its listeners.
 */
package com.melratix.recipe

import android.view.View
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class DeleteSwitchClickListener(val dialog: LightDetailActivity.DeleteSwitchDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.deleteSwitchDialog.dismiss()
        // The literal "{}" is skipped without parsing; any other value is parsed, and JSONObject
        // throws JSONException if it is not valid JSON.
        if (dialog.activity.deviceModel.addOn != "{}") {
            val addon = JSONObject(dialog.activity.deviceModel.addOn)
            // Without an "id", the click only closes the dialog and no progress indicator appears.
            if (addon.has("id")) {
                dialog.activity.showInfinityProgress()
                RecipeApplication.refreshToken {
                    val parameters = JSONObject()
                    val allocatedParameters = JSONObject()
                    // Exactly one key is set, for example {"allocated":{"hubId":hid}} for a hub
                    // and {"allocated":{"nodeId":did}} for a node.
                    if (dialog.activity.hub) {
                        allocatedParameters.put("hubId", dialog.activity.deviceModel.hid)
                    } else {
                        allocatedParameters.put("nodeId", dialog.activity.deviceModel.did)
                    }
                    parameters.put("allocated", allocatedParameters)
                    val action = DeleteSwitchAction(this)
                    val request = DeleteSwitchJsonRequest(
                        action, parameters,
                        Request.Method.PUT,
                        "https://api.lightcontrol.example/prod/switches/" + addon.getString("id"),
                        parameters,
                        DeleteSwitchSuccessListener(action),
                        DeleteSwitchErrorListener(action))
                    // A 20-second timeout with zero retries, so a timed-out PUT is not resent.
                    request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    RecipeApplication.requestQueue.add(request)
                }
            }
        }
    }
}
