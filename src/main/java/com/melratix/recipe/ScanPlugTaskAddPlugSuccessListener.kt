package com.melratix.recipe

import android.widget.Toast
import com.android.volley.Response

import org.json.JSONObject

internal class ScanPlugTaskAddPlugSuccessListener(private val refreshAction: ScanPlugTaskRefreshAction):
    Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject?) {
        // Set before dismiss(), so addFinish is already true when the dialog closes.
        refreshAction.listener.request.action.dialog.addFinish = true
        Toast.makeText(refreshAction.listener.request.action.dialog.context,
            refreshAction.listener.request.action.dialog.context.getString(R.string.toast_add_plug_success),
            Toast.LENGTH_SHORT).show()
        // The server refresh starts before the dialog is dismissed.
        refreshAction.listener.request.action.dialog.activity.refreshByServer()
        refreshAction.listener.request.action.dialog.addPlugDialog.dismiss()
    }

}
