/*
 * Error listener for appliance control requests. It shows the control-failure toast with the
 * owning listener's context, then asks the home fragment to refreshByServer.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class ApplianceErrorListener(private val owner: ApplianceControlAction) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Toast.makeText(owner.listener.context, owner.listener.dialog.home.mainActivity.getString(R.string.toast_control_appliance_fail), Toast.LENGTH_SHORT).show()
        owner.listener.dialog.home.refreshByServer()
    }
}
