/*
 * Reports a failed switch delete and chooses between reloading the group from the server and
 * closing the detail screen. The activity is reached through the action's outer chain, and the
 * error body is read only when a network response carries data.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class LightsGroupDetailActivityDeleteSwitchErrorListener(private val outer: DeleteSwitchRequestAction) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {

        // Timeouts take the generic failure path early, but the screen still reloads from the
        // server.
        if (e is TimeoutError) {
            Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_delete_switch_fail), Toast.LENGTH_SHORT).show()
            outer.outer.outer.outer.refreshByServer()
            return
        }

        // With no network response or an empty body, the body check is skipped and the generic
        // failure toast and reload run.
        if (e.networkResponse != null && e.networkResponse.data.isNotEmpty()) {
            // The match below is case-sensitive, so a body saying "Not Found" takes the generic
            // path.
            val response = String(e.networkResponse.data)

            // A body mentioning "not found" closes the activity instead of refreshing it.
            if (response.contains("not found")) {
                outer.outer.outer.outer.dismissInfinityProgress()
                Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_not_found_group), Toast.LENGTH_SHORT).show()
                outer.outer.outer.outer.finish()

                return
            }
        }

        Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_delete_switch_fail), Toast.LENGTH_SHORT).show()
        outer.outer.outer.outer.refreshByServer()
    }
}
