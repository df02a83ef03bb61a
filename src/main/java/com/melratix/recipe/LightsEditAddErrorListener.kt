/*
 * Turns a failed add-group request into a message for the user. The progress indicator is hidden
 * first. The error is then matched in a fixed order: timeout, then keywords in the raw response
 * body, then a generic failure toast. The first match wins.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class LightsEditAddErrorListener(private val outer: LightsEditAddAction) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        outer.outer.outer.outer.dismissInfinityProgress()

        if (e is TimeoutError) {
            Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_add_lights_list_fail), Toast.LENGTH_SHORT).show()
            return
        }

        if (e.networkResponse != null && e.networkResponse.data.isNotEmpty()) {
            val data = String(e.networkResponse.data)

            // A body naming DeviceInGroup shows the not-found toast and also finishes the
            // activity, while every other case leaves it open.
            if (data.contains("DeviceInGroup")) {
                Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_not_found_lighting), Toast.LENGTH_SHORT).show()

                outer.outer.outer.outer.finish()
                return
            }
        }

        if (e.networkResponse != null && e.networkResponse.data.isNotEmpty() && String(e.networkResponse.data).contains("maximumNumber")) {
            Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_add_group_limit_exceeded), Toast.LENGTH_SHORT).show()
            return
        }

        // contains is case-sensitive, so a body with deviceMaximumNumber does not match the
        // lowercase maximumNumber check above and reaches this branch.
        if (e.networkResponse != null && e.networkResponse.data.isNotEmpty() && String(e.networkResponse.data).contains("deviceMaximumNumber")) {
            Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_add_group_lighting_limit_exceeded), Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(outer.outer.outer.outer, outer.outer.outer.outer.getString(R.string.toast_add_lights_list_fail), Toast.LENGTH_SHORT).show()
    }
}
