/*
 * Handles a failed plug scan request. It stops the countdown, swaps the progress bar for the
 * refresh control, cancels the server search and prompts the user to search again.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

internal class PlugScanErrorListener(private val scanner: PlugScanner): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // It only acts while the progress bar is visible. If the timer's onFinish or a scan
        // response has already hidden the bar, the error is ignored, so the cancel and the toast
        // do not run twice.
        if(this.scanner.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility == View.VISIBLE) {
            // canceling countdown timer
            this.scanner.starter.dialog.scanPlugTimer?.cancel()

            // hide progressbar
            this.scanner.starter.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE

            // refresh icon
            this.scanner.starter.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE

            // background task to cancel searching plug
            this.scanner.starter.dialog.cancelPlug()

            // alert to user
            Toast.makeText(this.scanner.starter.dialog.activity, this.scanner.starter.dialog.activity.getString(R.string.toast_search_again_plug), Toast.LENGTH_SHORT).show()
        }
    }
}
