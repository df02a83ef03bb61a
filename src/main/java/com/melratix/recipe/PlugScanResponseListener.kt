/*
 * When a scan reply arrives, stops the countdown, hides the scan bar and shows a blocking
 * progress. It then hands a PlugAddAction holding the raw reply to refreshToken.
 */
package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar

import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication

internal class PlugScanResponseListener(val scanner: PlugScanner): Response.Listener<String?> {
    /**
     * The response must not be null; the !! below throws before any add is attempted.
     */
    override fun onResponse(response: String?) {
        // stop countdown timer
        scanner.starter.dialog.scanPlugTimer?.cancel()

        // hide progressbar
        scanner.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE

        // run infinity progress
        scanner.starter.dialog.activity.showInfinityProgress()

        // refresh token and add plug
        RecipeApplication.refreshToken(PlugAddAction(this, response!!))
    }
}
