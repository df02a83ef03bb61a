package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar

import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication

internal class PlugSearchResponseListener(val scanner: PlugScanner) : Response.Listener<String> {
    /**
     * A response means the plug was found. Cancelling the countdown keeps onFinish from reporting
     * a failure.
     */
    override fun onResponse(response: String) {
        // Cancel scanner timer as plug is detected
        scanner.startScan.dialog.scanPlugTimer?.cancel()
        scanner.startScan.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
        scanner.startScan.dialog.activity.showInfinityProgress()
        // Refresh the token, then register the found plug
        RecipeApplication.refreshToken(RefreshTokenLambda(this, response))
    }
}
