/*
 * Resets the plug-scan dialog when the scan request fails: stops the countdown, swaps the progress
 * bar for the refresh control, cancels the pending plug and asks the user to search again.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

class ScanActionScanPlugErrorListener(private val request: ScanPlugRequest) : Response.ErrorListener {
  override fun onErrorResponse(error: VolleyError) {
    // Acts only while the bar is still visible, so an error that arrives after the timer has
    // already finished does not repeat the reset or the toast.
    if (request.scanAction.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility == View.VISIBLE) {
      request.scanAction.dialog.scanPlugTimer?.cancel()

      request.scanAction.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
      request.scanAction.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE

      request.scanAction.dialog.cancelPlug()

      Toast.makeText(request.scanAction.dialog.activity, request.scanAction.dialog.activity.getString(R.string.toast_search_again_plug), Toast.LENGTH_SHORT).show()
    }
  }
}
