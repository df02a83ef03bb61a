/*
 * On any error from the schedule request, it stops the progress indicator and shows the
 * refresh-failure toast, while account columns already written by the previous step stay updated.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2JsonRequest23(private val parent: MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2):
        Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        parent.parent.parent.parent.dismissInfinityProgress()
        Toast.makeText(parent.parent.parent.parent.mainActivity, parent.parent.parent.parent.mainActivity.getString(R.string.toast_refresh_energy_fail), Toast.LENGTH_SHORT).show()
    }
}
