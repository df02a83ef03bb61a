/*
 * Handles a failed device-refresh request by closing the activity's infinite progress indicator
 * and showing a short toast saying the lighting refresh failed.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class AddTimerActivityDeviceErrorListener (private val owner: RefreshByServerAction) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        owner.activity.dismissInfinityProgress()
        Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_refresh_lighting_fail), Toast.LENGTH_SHORT).show()
    }
}
