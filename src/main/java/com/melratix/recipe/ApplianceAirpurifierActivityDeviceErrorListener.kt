/*
 * Handles a failed refresh of the device from the server: the progress indicator is hidden and the
 * user is told why. A timeout, or an error with no body, shows a generic refresh failure. A body
 * containing "not found" means the appliance no longer exists, so the activity is closed.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

/**
 * device error listener
 */
internal class ApplianceAirpurifierActivityDeviceErrorListener(private val owner: ApplianceAirpurifierActivityRefreshByServerAction) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        val activity = owner.activity
        activity.dismissInfinityProgress()
        if (error is TimeoutError) {
            Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
        } else {
            // networkResponse is null for errors with no HTTP reply, such as no connection, so it
            // is checked before data is read.
            if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
                // Decoded with the platform default charset.
                val errData = String(error.networkResponse.data)
                if (errData.contains("not found")) {
                    Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else {
                    Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
