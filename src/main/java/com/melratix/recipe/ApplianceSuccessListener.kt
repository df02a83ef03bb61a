/*
 * Checks an appliance control response for a ResponseStatus of 200. Any other value, or a missing
 * one, shows a toast and closes the two-button dialog.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import org.json.JSONObject

internal class ApplianceSuccessListener(private val owner: ApplianceControlAction) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // A missing or non-200 ResponseStatus means the appliance command failed
        if(!response.has("ResponseStatus") || response.getInt("ResponseStatus") != 200) {
            Toast.makeText(owner.listener.context, owner.listener.dialog.home.mainActivity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
            // On success the dialog is left open here. Only failure dismisses it.
            owner.listener.dialog.twoButtonApplianceDialog.dismiss()
        }
        // Runs on success and failure alike. For example, a status of 500 gives the toast, then
        // the dismiss, then this refresh.
        owner.listener.dialog.home.refreshByServer()
    }
}
