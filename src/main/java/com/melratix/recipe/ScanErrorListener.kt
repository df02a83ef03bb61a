/*
 * Handles a failed scan request by stopping the scan countdown, swapping the progress bar for the
 * refresh row, cancelling the pending plug through the dialog, and asking the user to search
 * again.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

internal class ScanErrorListener(private val scanRequest : ScanRequest): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // Acts only while the progress bar is still visible. If the timer or the success listener
        // has already hidden it, a late error is ignored and no second toast appears.
        if (scanRequest.scanPlug.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility == View.VISIBLE) {
            if (scanRequest.scanPlug.dialog.scanPlugTimer != null) {
                scanRequest.scanPlug.dialog.scanPlugTimer!!.cancel()
            }
            scanRequest.scanPlug.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
            scanRequest.scanPlug.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
            scanRequest.scanPlug.dialog.cancelPlug()
            Toast.makeText(scanRequest.scanPlug.dialog.activity,
                scanRequest.scanPlug.dialog.activity.getString(R.string.toast_search_again_plug),
                Toast.LENGTH_SHORT).show()
        }
    }
}
