/*
 * Handles a failed request to enter sub-device registration mode by showing the refresh row again,
 * dismissing the infinite progress indicator and showing a short failure toast.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

class BlindScanErrorListener(private val action: StartScanBlindAction) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        val activity = action.activity
        activity.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
        activity.dismissInfinityProgress()
        Toast.makeText(activity, activity.getString(R.string.toast_register_blind_fail),
                Toast.LENGTH_SHORT).show()
    }
}
