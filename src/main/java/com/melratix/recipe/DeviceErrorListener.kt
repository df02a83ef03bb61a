/*
 * When the device refresh request fails, it hides the activity's progress indicator and shows a
 * short toast saying the lighting refresh failed.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

class DeviceErrorListener(private val action: RefreshDeviceAction) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        action.activity.dismissInfinityProgress()
        Toast.makeText(action.activity, action.activity.getString(R.string.toast_refresh_lighting_fail), Toast.LENGTH_SHORT).show()
    }

}
