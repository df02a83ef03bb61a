/*
 * Volley error callback for the device refresh: it hides the activity's progress indicator and
 * shows a short failure toast, but leaves the activity open and its data unchanged.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

internal class EditListActivityDeviceErrorListener(private val refresher: EditListActivityRefreshByServer) :
    Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        this.refresher.activity.dismissInfinityProgress()
        Toast.makeText(
            this.refresher.activity,
            this.refresher.activity.getString(R.string.toast_refresh_device_fail),
            Toast.LENGTH_SHORT
        ).show()
    }
}
