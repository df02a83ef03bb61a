package com.melratix.recipe

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class ScanPlugTaskErrorListener(val request: ScanPlugTaskRequest): Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        // Acts only while the progress bar is visible. If the timer or a reply already hid it, the
        // error is ignored, avoiding a second cancel and toast.
        if(request.action.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility == View.VISIBLE) {
            request.action.dialog.scanPlugTimer?.cancel()
            request.action.dialog.findViewById<ProgressBar>(R.id.plugProgress).visibility = View.GONE
            //show refresh button
            request.action.dialog.findViewById<LinearLayout>(R.id.refresh).visibility = View.VISIBLE
            request.action.dialog.cancelPlug()
            Toast.makeText(request.action.dialog.activity,
                request.action.dialog.activity.getString(R.string.toast_search_again_plug),
                Toast.LENGTH_SHORT).show()
        }
    }

}
