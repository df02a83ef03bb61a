/*
 * Handles a failed plug registration POST in three ways, each of which first shows the refresh
 * control and cancels the pending plug. A timeout reports registration failure, reloads the
 * activity's data from the server and closes the add-plug dialog. A response body containing "not
 * found" closes the spinner, the dialog and the whole activity. Any other error reports an add
 * failure, reloads and closes the dialog.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

class ScanPlugJsonErrorListener(private val refreshAction: ScanPlugRefreshAction) : Response.ErrorListener {
  override fun onErrorResponse(error: VolleyError) {
    this.refreshAction.responseListener.request.scanAction.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE

    this.refreshAction.responseListener.request.scanAction.dialog.cancelPlug()

    // The retry policy set in ScanPlugRefreshAction allows zero retries, so a single 20-second
    // timeout lands here directly.
    if (error is TimeoutError) {
      Toast.makeText(this.refreshAction.responseListener.request.scanAction.dialog.activity, this.refreshAction.responseListener.request.scanAction.dialog.activity.getString(R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()

      this.refreshAction.responseListener.request.scanAction.dialog.activity.refreshByServer()

      this.refreshAction.responseListener.request.scanAction.dialog.addPlugDialog.dismiss()
    } else {
      // networkResponse is null when no HTTP reply arrived, so such errors fall through to the
      // generic failure below; the body bytes are decoded as UTF-8 before the text match.
      if (error.networkResponse != null && error.networkResponse.data.isNotEmpty() && String(error.networkResponse.data).contains("not found")) {
        // This path dismisses the blocking spinner itself before finishing the activity.
        this.refreshAction.responseListener.request.scanAction.dialog.activity.dismissInfinityProgress()

        Toast.makeText(this.refreshAction.responseListener.request.scanAction.dialog.activity, this.refreshAction.responseListener.request.scanAction.dialog.activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()

        this.refreshAction.responseListener.request.scanAction.dialog.addPlugDialog.dismiss()
        this.refreshAction.responseListener.request.scanAction.dialog.activity.finish()

        // Returning here skips the reload below.
        return
      }

      Toast.makeText(this.refreshAction.responseListener.request.scanAction.dialog.activity, this.refreshAction.responseListener.request.scanAction.dialog.activity.getString(R.string.toast_add_plug_fail), Toast.LENGTH_SHORT).show()

      this.refreshAction.responseListener.request.scanAction.dialog.activity.refreshByServer()

      this.refreshAction.responseListener.request.scanAction.dialog.addPlugDialog.dismiss()
    }
  }
}
