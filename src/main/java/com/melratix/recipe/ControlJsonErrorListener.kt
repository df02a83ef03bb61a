/*
 * Reacts to a failed control command by showing a failure toast and then asking the activity to
 * refresh from the server. The exception is an error body containing "not found": then it finishes
 * the activity instead.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

internal class ControlJsonErrorListener(private val task: ControlTask) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        if (error is TimeoutError) {
            Toast.makeText(task.activity, task.activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
        } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
            val errorData = String(error.networkResponse.data)
            if (errorData.contains("not found")) {
                // Only this branch dismisses the progress indicator; the other paths leave it
                // showing when they call refreshByServer.
                task.activity.dismissInfinityProgress()
                Toast.makeText(task.activity, task.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                task.activity.finish()
                return
            }
            Toast.makeText(task.activity, task.activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
        } else
            Toast.makeText(task.activity, task.activity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
        // Every error without "not found" reaches this call, so after a failed command the screen
        // re-syncs with the server's state.
        task.activity.refreshByServer()
    }
}
