/*
 * Completes a successful plug registration: marks the dialog as finished, confirms with a toast,
 * reloads the activity's data from the server and closes the add-plug dialog.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response

import org.json.JSONObject

class ScanPlugJsonResponseListener(private val refreshAction: ScanPlugRefreshAction) : Response.Listener<JSONObject> {
  override fun onResponse(response: JSONObject) {
    // The flag is set first, so it is already true when the dialog is dismissed below.
    this.refreshAction.responseListener.request.scanAction.dialog.addFinish = true

    Toast.makeText(this.refreshAction.responseListener.request.scanAction.dialog.context, this.refreshAction.responseListener.request.scanAction.dialog.context.getString(R.string.toast_add_plug_success), Toast.LENGTH_SHORT).show()

    this.refreshAction.responseListener.request.scanAction.dialog.activity.refreshByServer()

    this.refreshAction.responseListener.request.scanAction.dialog.addPlugDialog.dismiss()
  }
}
