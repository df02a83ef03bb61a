package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication

internal class ScanPlugTaskResponseListener(val request: ScanPlugTaskRequest): Response.Listener<String> {

    override fun onResponse(response: String) {
        // Stop the countdown first, so onFinish cannot cancel the search after a plug was found.
        request.action.dialog.scanPlugTimer?.cancel()
        request.action.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
        // show infinity progress
        request.action.dialog.activity.showInfinityProgress()
        // refresh the token, then register the plug
        RecipeApplication.refreshToken(ScanPlugTaskRefreshAction(this, response))
    }

}
