/*
 * When the communication-id lookup succeeds, this hides the progress indicator and opens
 * ChangeHubActivity for a result with request code 0. The extras are the device's hid (as hubId),
 * its name, and the productId and gatewayId taken from the reply.
 */
package com.melratix.recipe

import android.content.Intent
import com.android.volley.Response
import org.json.JSONObject

class ChangeHubCommunicationIdResponseListener<T>(
    private val outer: ChangeHubRefreshCallback
) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        outer.outer.dialog.activity.dismissInfinityProgress()
        // The reply must be a JSON object with a nested data object holding integer productId and
        // gatewayId. A missing key throws JSONException after the progress indicator has already
        // been dismissed.
        val jsonObject = JSONObject(response).getJSONObject("data")
        val goToChangeHub = Intent(outer.outer.context, ChangeHubActivity::class.java)
        goToChangeHub.putExtra("hubId", outer.outer.dialog.activity.deviceModel.hid)
        goToChangeHub.putExtra("productId", jsonObject.getInt("productId"))
        goToChangeHub.putExtra("gatewayId", jsonObject.getInt("gatewayId"))
        goToChangeHub.putExtra("name", outer.outer.dialog.activity.deviceModel.name)
        outer.outer.dialog.activity.startActivityForResult(goToChangeHub, 0)
    }
}
