/*
 * On a successful control response, it ignores the JSON body and has the activity reload state
 * from the server.
 */
package com.melratix.recipe

import com.android.volley.Response
import org.json.JSONObject

class SendControlResponseListener(private val action: ApplianceHumidActivitySendControlAction): Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        action.activity.refreshByServer()
    }
}
