/*
 * Handles a successful scan reply: stops the countdown, hides the scan bar, shows a blocking
 * spinner and hands the raw reply to a token refresh that carries out the registration.
 */
package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication

class ScanActionScanPlugResponseListener(val request: ScanPlugRequest) : Response.Listener<String> {
  override fun onResponse(response: String) {
    request.scanAction.dialog.scanPlugTimer?.cancel()

    request.scanAction.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE

    request.scanAction.dialog.activity.showInfinityProgress()

    // The reply stays an unparsed string here; ScanPlugRefreshAction parses it when invoked.
    RecipeApplication.refreshToken(ScanPlugRefreshAction(this, response))
  }
}
