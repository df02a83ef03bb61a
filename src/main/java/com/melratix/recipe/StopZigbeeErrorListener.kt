/*
 * When a stop request fails, hides the activity's progress only if the owning callback's
 * dismissProgress flag is set.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.VolleyError

class StopZigbeeErrorListener(private val owner: StopZigbeeCallback) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        if (owner.dismissProgress) owner.activity.dismissInfinityProgress()
    }
}
