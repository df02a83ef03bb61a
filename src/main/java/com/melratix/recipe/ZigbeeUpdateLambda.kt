/*
 * Builds and queues the Zigbee update request when RecipeApplication.refreshToken invokes it. The
 * request is a PUT with no body whose path carries the node id from addOnJson. Results go to
 * ZigbeeSuccessListener and ZigbeeUpdateErrorListener.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class ZigbeeUpdateLambda(val okListener: SwitchUpdateOkListener, private val addOnJson: JSONObject) : () -> Unit {

    override fun invoke() {
        // Zigbee update request of the node
        val zigbeeUpdateRequest = ZigbeeUpdateRequest(
            this,
            Request.Method.PUT,
            String.format(
                "https://prod.api.vendor.example/control-device/v1/node/%1\$s/zigbee/update",
                addOnJson.getString("id")
            ),
            ZigbeeSuccessListener(this), ZigbeeUpdateErrorListener(this)
        )
        // Handle request timeout
        zigbeeUpdateRequest.retryPolicy = DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Send zigbee update request
        RecipeApplication.requestQueue.add(zigbeeUpdateRequest)
    }

}
