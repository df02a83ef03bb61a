/*
 * Reacts to a finished scan: it stops the dialog's progress timer, hides the bar and shows the
 * activity's spinner. It then passes a RegisterSwitchAction built from the response to
 * RecipeApplication.refreshToken.
 */
package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class ScanSwitchResponseListener(val handler: ScanSwitchHandler) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        handler.action.dialog.scanSwitchTimer?.cancel()
        handler.action.dialog.findViewById<ProgressBar>(R.id.switchProgress).visibility = View.GONE
        handler.action.dialog.activity.showInfinityProgress()
        RecipeApplication.refreshToken(RegisterSwitchAction(this, response))
    }
}
