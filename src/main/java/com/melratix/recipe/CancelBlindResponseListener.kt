/*
 * Volley response listener that accepts a JSON reply and does nothing with it.
 */
package com.melratix.recipe

import com.android.volley.Response
import org.json.JSONObject

internal object CancelBlindResponseListener : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
    }
}
