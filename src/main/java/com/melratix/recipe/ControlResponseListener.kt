/*
 * On any successful control response, the owning activity ignores the body and reloads its state
 * from the server.
 */
package com.melratix.recipe

import com.android.volley.Response
import org.json.JSONObject

/**
 * control response listener
 */
internal class ControlResponseListener(private val owner: ApplianceAirpurifierActivitySendControlAction) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        owner.activity.refreshByServer()
    }
}
