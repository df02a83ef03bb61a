/*
 * Turns a failed group delete into a toast and then requests a server refresh through
 * editListActivity. The choice follows the same three cases as the device delete: a timeout, a
 * reply body that mentions "not found", or anything else. Here the timeout case reads addOn from
 * lightsGroupModel instead.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class DeleteGroupErrorListener(private val outer: DeleteConfirmListener) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        if (error is com.android.volley.TimeoutError) {
            // If the selected group's addOn is anything but exactly "{}", a distinct message is
            // shown with LENGTH_LONG; otherwise the generic failure text is shown.
            if (outer.outer.outer.outer.lightsGroupModel[outer.outer.position].addOn != "{}") {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_switch_with_group_delete_fail), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_delete_group_fail), Toast.LENGTH_SHORT).show()
            }
        } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
            // A plain substring test on the body decoded with the default charset.
            if (String(error.networkResponse.data).contains("not found")) {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_not_found_group), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_delete_group_fail), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_delete_group_fail), Toast.LENGTH_SHORT).show()
        }
        // This is reached on every path, so the displayed list is always resynced after a failure.
        outer.outer.outer.outer.editListActivity.refreshByServer()
    }
}
