/*
 * Success listener that ignores the response; being an object, one instance serves every request
 * that uses it.
 */
package com.melratix.recipe

import com.android.volley.Response
import org.json.JSONObject

object StopZigbeeEmptyListener : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {

    }
}
