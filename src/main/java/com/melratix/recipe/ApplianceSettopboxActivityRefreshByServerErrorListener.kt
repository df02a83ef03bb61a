/*
 * Handles a failed device refresh by always hiding the progress indicator and then showing a
 * toast. When the server's error body mentions "not found", it closes the device screen instead.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

internal class ApplianceSettopboxActivityRefreshByServerErrorListener(private val task: ApplianceSettopboxActivityRefreshByServerTask) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        task.activity.dismissInfinityProgress()
        // Timeouts are checked first; the generic refresh-failure toast is shown for them.
        if (error is TimeoutError) {
            Toast.makeText(task.activity, task.activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
        } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
            val errorData = String(error.networkResponse.data)
            // This is a plain substring test on the raw body, decoded with the platform default
            // charset; any other body falls through to the generic failure toast.
            if (errorData.contains("not found")) {
                Toast.makeText(task.activity, task.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                task.activity.finish()
                // Returning here keeps the generic toast below from also showing after finish.
                return
            }
            Toast.makeText(task.activity, task.activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
        } else
            Toast.makeText(task.activity, task.activity.getString(R.string.toast_refresh_appliance_fail), Toast.LENGTH_SHORT).show()
    }
}
