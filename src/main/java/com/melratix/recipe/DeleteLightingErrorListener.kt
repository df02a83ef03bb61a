/*
 * Shows a toast for a failed lighting delete and then requests a server refresh. Unlike the device
 * and group error handlers, a timeout always gets the generic failure text, with no addOn check.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class DeleteLightingErrorListener(private val outer: DeleteConfirmListener) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        if (error is com.android.volley.TimeoutError) {
            Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_delete_lighting_fail), Toast.LENGTH_SHORT).show()
        } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
            // A reply body containing "not found", decoded with the default charset, gets its own
            // message. Any other body gets the generic one.
            if (String(error.networkResponse.data).contains("not found")) {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_not_found_lighting), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_delete_lighting_fail), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_delete_lighting_fail), Toast.LENGTH_SHORT).show()
        }
        // Reached on every path, so the list is reloaded after any failure.
        outer.outer.outer.outer.editListActivity.refreshByServer()
    }
}
