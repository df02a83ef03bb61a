/*
 * On a successful control command, ignores the response body and triggers a server refresh of the
 * device.
 */
package com.melratix.recipe

import com.android.volley.Response
import org.json.JSONObject

internal class ControlJsonResponseListener(private val task: ControlTask) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        task.activity.refreshByServer()
    }
}
