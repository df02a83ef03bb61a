/*
 * Success handler for the plug-scan request: it stops the scan timer, hides the scan progress bar
 * and calls showInfinityProgress. It then wraps the raw response in a ScanPlugRegisterAction and
 * passes that to RecipeApplication.refreshToken instead of sending the registration itself.
 */
package com.melratix.recipe

import android.view.View
import android.widget.ProgressBar
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication

class ScanPlugCallbackResponseListener(val callback: ScanPlugCallback) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        if (callback.task.dialog.scanPlugTimer != null) {
            callback.task.dialog.scanPlugTimer!!.cancel()
        }
        callback.task.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
        (callback.task.dialog.activity as ApplianceSettopboxActivity).showInfinityProgress()
        RecipeApplication.refreshToken(ScanPlugRegisterAction(this, response))
    }
}
