/*
 * On a failed or timed-out Zigbee update, this closes the dialog, toasts the failure and still
 * reloads the lights from the server. It matches ZigbeeSuccessListener apart from the message.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class ZigbeeUpdateErrorListener(private val lambda: ZigbeeUpdateLambda) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        lambda.okListener.dialog.switchUpdateDialog.dismiss()
        // Show update fail toast
        Toast.makeText(
            lambda.okListener.dialog.activity,
            lambda.okListener.dialog.activity.getString(R.string.toast_update_zigbee_fail),
            Toast.LENGTH_SHORT
        ).show()
        // Reload lights
        lambda.okListener.dialog.activity.refreshByServer()
    }

}
