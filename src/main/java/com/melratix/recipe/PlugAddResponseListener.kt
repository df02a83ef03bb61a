/*
 * Runs when the plug-registration POST succeeds. It marks the dialog's add as finished, shows a
 * success toast, reloads the activity's data from the server and closes the Add Plug dialog, in
 * that order.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response

import org.json.JSONObject

internal class PlugAddResponseListener(private val refresh: RefreshTokenLambda) : Response.Listener<JSONObject>{

    override fun onResponse(response: JSONObject) {
        refresh.searchListener.scanner.startScan.dialog.addFinish = true
        // Display toast to indicate success
        Toast.makeText(
                refresh.searchListener.scanner.startScan.dialog.context, refresh.searchListener.scanner.startScan.dialog.context.getString(
                R.string.toast_add_plug_success), Toast.LENGTH_SHORT).show()
        refresh.searchListener.scanner.startScan.dialog.activity.refreshByServer()
        refresh.searchListener.scanner.startScan.dialog.addPlugDialog.dismiss()
    }
}
