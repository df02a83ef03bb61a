package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response

/**
 * The appliance is gone on the server: the progress is cleared, the user told, and this screen
 * closed.
 */
class ApplianceDeleteResponseListener(private val listener: ApplianceBlindActivityDeleteDialogClickListener) : Response.Listener<String> {
    override fun onResponse(response: String?) {
        listener.dialog.activity.dismissInfinityProgress()
        Toast.makeText(listener.context, String.format(listener.context.getString(R.string.toast_add_device_appliance_delete_success), listener.dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
        listener.dialog.activity.finish()
    }
}
