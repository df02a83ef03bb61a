/*
 * Error handler for the plug-scan request that resets the scan UI. It stops the dialog's
 * scanPlugTimer, hides the progress bar, shows the refresh area, calls cancelPlug and tells the
 * user to search again.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

class ScanPlugCallbackErrorListener(private val callback: ScanPlugCallback) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        val progressBar = callback.task.dialog.findViewById<ProgressBar>(R.id.plugProgress)
        // The handler acts only while the progress bar is visible, so an error arriving after the
        // scan UI was already reset is ignored.
        if (progressBar.visibility == View.VISIBLE) {
            if (callback.task.dialog.scanPlugTimer != null) {
                callback.task.dialog.scanPlugTimer!!.cancel()
            }
            progressBar.visibility = View.GONE
            callback.task.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
            callback.task.dialog.cancelPlug()
            Toast.makeText(
                callback.task.dialog.activity,
                callback.task.dialog.activity.getString(R.string.toast_search_again_plug),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
