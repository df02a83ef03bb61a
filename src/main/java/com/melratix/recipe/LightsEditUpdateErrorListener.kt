/*
 * Turns a failed group-update request into a message for the user. After hiding the progress
 * indicator it checks, in order, for a timeout, then for keywords in the raw response body. If
 * nothing matches, it falls back to a generic edit-failed toast.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class LightsEditUpdateErrorListener(private val outer: LightsEditUpdateAction) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        outer.outer.outer.outer.dismissInfinityProgress()

        if (e is TimeoutError) {
            Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_edit_lights_list_fail), Toast.LENGTH_SHORT).show()
            return
        }

        if (e.networkResponse != null && e.networkResponse.data.isNotEmpty()) {
            val data = String(e.networkResponse.data)

            // This check runs before DeviceInGroup, so a body that mentions both groupId and
            // DeviceInGroup gets the group-not-found toast. Both of these cases also finish the
            // activity.
            if (data.contains("groupId")) {
                Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_not_found_group), Toast.LENGTH_SHORT).show()

                outer.outer.outer.outer.finish()
                return
            }
        }

        if (e.networkResponse != null && e.networkResponse.data.isNotEmpty()) {
            val data = String(e.networkResponse.data)

            if (data.contains("DeviceInGroup")) {
                Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_not_found_lighting), Toast.LENGTH_SHORT).show()

                outer.outer.outer.outer.finish()
                return
            }
        }

        // Matching is a case-sensitive substring test, and unlike the add path there is no
        // separate lowercase maximumNumber check here.
        if (e.networkResponse != null && e.networkResponse.data.isNotEmpty() && String(e.networkResponse.data).contains("deviceMaximumNumber")) {
            Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_add_group_lighting_limit_exceeded), Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_edit_lights_list_fail), Toast.LENGTH_SHORT).show()
    }
}
