/*
 * Handles a failed plug-registration POST by reaching the Add Plug dialog and its activity through
 * the RefreshTokenLambda chain. It first shows the refresh layout and cancels the plug, then picks
 * a message by error kind. Timeouts and ordinary failures both show a toast, reload from the
 * server and close the dialog. A response body mentioning "not found" instead closes the activity.
 */
package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

internal class PlugAddErrorListener(private val refresh: RefreshTokenLambda) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Display toast to indicate failure
        val refreshCycle = refresh.searchListener.scanner.startScan.dialog.findViewById<LinearLayout>(R.id.refresh)
        // The refresh layout is shown and the plug cancelled before branching, so every outcome
        // leaves the dialog in its retry state.
        refreshCycle.visibility = View.VISIBLE
        refresh.searchListener.scanner.startScan.dialog.cancelPlug()
        // The POST gets a 20000 ms timeout and zero retries, so a slow server ends here after a
        // single attempt.
        if (error is TimeoutError) {
            Toast.makeText(
                    refresh.searchListener.scanner.startScan.dialog.activity, refresh.searchListener.scanner.startScan.dialog.activity.getString(
                    R.string.toast_register_plug_fail), Toast.LENGTH_SHORT).show()
            refresh.searchListener.scanner.startScan.dialog.activity.refreshByServer()
            refresh.searchListener.scanner.startScan.dialog.addPlugDialog.dismiss()
        } else {
            if (error.networkResponse != null && error.networkResponse.data.isNotEmpty()) {
                // The body is decoded to text and matched by substring, so any error body
                // containing "not found" takes this path whatever the status code.
                if (String(error.networkResponse.data).contains("not found")) {
                    refresh.searchListener.scanner.startScan.dialog.activity.dismissInfinityProgress()
                    Toast.makeText(refresh.searchListener.scanner.startScan.dialog.activity,
                            refresh.searchListener.scanner.startScan.dialog.activity.getString(
                                    R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                    // Closes the dialog, then returns early so the finishing activity is not
                    // refreshed.
                    refresh.searchListener.scanner.startScan.dialog.addPlugDialog.dismiss()
                    refresh.searchListener.scanner.startScan.dialog.activity.finish()
                    return
                }
            }
            Toast.makeText(
                    refresh.searchListener.scanner.startScan.dialog.activity, refresh.searchListener.scanner.startScan.dialog.activity.getString(R.string.toast_add_plug_fail), Toast.LENGTH_SHORT
            ).show()
            refresh.searchListener.scanner.startScan.dialog.activity.refreshByServer()
            refresh.searchListener.scanner.startScan.dialog.addPlugDialog.dismiss()
        }
    }
}
