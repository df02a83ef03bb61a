/*
 * Handles a successful add-plug POST: it flags the dialog's add as finished, shows a success
 * toast, has the activity reload its data from the server, and then dismisses the add-plug dialog.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response

import org.json.JSONObject

internal class PlugAddedListener(private val scanRefresh: ScanRefreshAction) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject?) {
        scanRefresh.scanResponse.scanRequest.scanPlug.dialog.addFinish = true
        Toast.makeText(scanRefresh.scanResponse.scanRequest.scanPlug.dialog.context,
            scanRefresh.scanResponse.scanRequest.scanPlug.dialog.context.getString(R.string.toast_add_plug_success),
            Toast.LENGTH_SHORT).show()
        scanRefresh.scanResponse.scanRequest.scanPlug.dialog.activity.refreshByServer()
        scanRefresh.scanResponse.scanRequest.scanPlug.dialog.addPlugDialog.dismiss()
    }
}
