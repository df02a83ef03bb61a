/*
 * Success listener for appliance requests. It ignores the response body and only asks the home
 * fragment to reload from the server.
 */
package com.melratix.recipe

import com.android.volley.Response
import org.json.JSONObject

internal class ApplianceRefreshListener(private val owner: ApplianceControlAction) : Response.Listener<JSONObject>{
    override fun onResponse(response: JSONObject) {
        owner.listener.dialog.home.refreshByServer()
    }
}
