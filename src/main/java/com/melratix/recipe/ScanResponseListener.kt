/*
 * On a successful scan, stops the countdown, hides the scan progress bar, and shows the activity's
 * indeterminate progress. It then passes a ScanRefreshAction, carrying the raw response, to
 * RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication

internal class ScanResponseListener(val scanRequest: ScanRequest): Response.Listener<String> {
    override fun onResponse(response: String?) {
        if (scanRequest.scanPlug.dialog.scanPlugTimer != null) {
            scanRequest.scanPlug.dialog.scanPlugTimer!!.cancel()
        }
        scanRequest.scanPlug.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
        scanRequest.scanPlug.dialog.activity.showInfinityProgress()
        RecipeApplication.refreshToken(ScanRefreshAction(this, response))
    }

}
