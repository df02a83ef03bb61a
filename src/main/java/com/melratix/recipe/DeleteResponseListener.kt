/*
 * Handles a successful delete response by hiding the progress indicator, showing a toast with the
 * device name and finishing the activity. The response body itself is never read.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response

internal class DeleteResponseListener(
    private val outer: DeleteDialogSendAction
) : Response.Listener<String> {
    override fun onResponse(response: String) {
        outer.parent.dialog.activity.dismissInfinityProgress()
        Toast.makeText(
            outer.parent.context,
            String.format(outer.parent.context.getString(R.string.toast_add_device_appliance_delete_success), outer.parent.dialog.activity.deviceModel.name),
            Toast.LENGTH_SHORT
        ).show()
        outer.parent.dialog.activity.finish()
    }
}
