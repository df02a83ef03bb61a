/*
 * When a stop request succeeds, hides the activity's progress only if the owning callback's
 * dismissProgress flag is set.
 */
package com.melratix.recipe

import com.android.volley.Response
import org.json.JSONObject

class StopZigbeeResponseListener(private val owner: StopZigbeeCallback) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        if (owner.dismissProgress) owner.activity.dismissInfinityProgress()
    }
}
