/*
 * Handles a failed device refresh request. It hides the infinity progress indicator of the
 * action's MainFragmentEnergy and shows a short refresh-failed toast on its main activity.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class MainFragmentEnergyDeviceErrorListener(private val action: MainFragmentEnergyRefreshByServerAction) :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        action.energy.dismissInfinityProgress()
        Toast.makeText(
            action.energy.mainActivity,
            action.energy.mainActivity.getString(R.string.toast_refresh_energy_fail),
            Toast.LENGTH_SHORT
        ).show()
    }
}
