/*
 * On a successful Zigbee update, this closes the switch update dialog, toasts success and reloads
 * the lights from the server. The response string is ignored.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response

internal class ZigbeeSuccessListener(private val lambda: ZigbeeUpdateLambda) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        lambda.okListener.dialog.switchUpdateDialog.dismiss()
        // Show update success toast
        Toast.makeText(
            lambda.okListener.dialog.activity,
            lambda.okListener.dialog.activity.getString(R.string.toast_update_switch_success),
            Toast.LENGTH_SHORT
        ).show()
        // Reload lights
        lambda.okListener.dialog.activity.refreshByServer()
    }

}
