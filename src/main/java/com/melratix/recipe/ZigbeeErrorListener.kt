/*
 * Handles a failed scan-mode request. It hides progress, turns Next white and disables it, and
 * shows the find-Zigbee area. It then shows a toast: a timeout gets its own message, and any other
 * error gets the general failure message.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class ZigbeeErrorListener(private var owner: StartScanZigbeeAction) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // dismiss progress dialog
        owner.activity.dismissInfinityProgress()

        // lock next button
        owner.activity.findViewById<Button>(R.id.next).setTextColor(ContextCompat.getColor(owner.activity, R.color.white))
        // ZigbeeResponseListener turns Next back to its normal color and enables it on a
        // successful response.
        owner.activity.findViewById<Button>(R.id.next).isEnabled = false

        owner.activity.findViewById<LinearLayout>(R.id.findZigbee).visibility = View.VISIBLE

        // This includes the case where the 20-second timeout set in StartScanZigbeeAction runs
        // out.
        if (error is TimeoutError) {
            Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_search_light_fail_2), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(owner.activity, owner.activity.getString(R.string.toast_search_light_fail), Toast.LENGTH_SHORT).show()
        }
    }
}
