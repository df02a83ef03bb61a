/*
 * Turns a failed device delete into a toast chosen by the kind of failure, then asks
 * editListActivity to reload from the server. A timeout picks its message from the selected
 * deviceModel entry's addOn. A reply with a body picks its message by whether that body contains
 * "not found". Every other failure shows the generic delete-failure text.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class DeleteDeviceErrorListener(private val outer: DeleteConfirmListener) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        if (error is com.android.volley.TimeoutError) {
            // The entry is deviceModel[position]. Any addOn other than exactly "{}" gets its own
            // message, shown for the longer toast duration.
            if (outer.outer.outer.outer.deviceModel[outer.outer.position].addOn != "{}")  {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_plug_with_appliance_delete_fail), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
            }
        } else if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
            // The body bytes are decoded with the platform default charset and matched as a plain
            // substring, so any error text containing "not found" counts.
            if (String(error.networkResponse.data).contains("not found")) {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(outer.outer.context, outer.outer.context.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
        }
        // This runs after every branch, so the list is reloaded whatever the failure was.
        outer.outer.outer.outer.editListActivity.refreshByServer()
    }
}
