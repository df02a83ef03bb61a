/*
 * When the scan search returns a switch, stops the countdown, hides the progress bar and shows the
 * activity's indeterminate progress. It then hands registration to a RegisterSwitchAction, run
 * through RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ScanSwitchSearchResponseListener(val search: ScanSwitchSearch) :
    Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // Cancelling the timer first stops its onFinish from running and showing the search-again
        // toast.
        search.action.dialog.scanSwitchTimer?.cancel()
        val progressBar = search.action.dialog.findViewById<ProgressBar>(R.id.switchProgress)
        progressBar.visibility = View.GONE
        search.action.dialog.activity.showInfinityProgress()
        // The response is passed on unread; the action parses its data object.
        RecipeApplication.refreshToken(LightsGroupDetailActivityRegisterSwitchAction(this, response))
    }
}
