/*
 * Handles a failed plug-delete request. A "not found" body closes the activity, and every other
 * failure shows a failure toast and reloads from the server.
 */
package com.melratix.recipe

import android.widget.Toast

import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

internal class DeletePlugErrorListener(private val action: DeletePlugRefreshAction): Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // A timeout skips inspecting the body and goes straight to the failure toast and a server
        // refresh.
        if(error is TimeoutError){
            Toast.makeText(action.clickListener.dialog.activity,action.clickListener.dialog.activity
                .getString(R.string.toast_delete_plug_fail),Toast.LENGTH_SHORT).show()
            action.clickListener.dialog.activity.refreshByServer()
        }else{
            // A missing response or an empty body falls through to the generic failure handling
            // below.
            if(error.networkResponse != null && error.networkResponse.data.isNotEmpty()){
                val errorMessage = String(error.networkResponse.data,Charsets.UTF_8)
                // The body is decoded as UTF-8 and searched for the substring "not found". A match
                // means the appliance no longer exists, so the progress indicator is cleared and
                // the activity is closed.
                if(errorMessage.contains("not found")){
                    action.clickListener.dialog.activity.dismissInfinityProgress()
                    Toast.makeText(action.clickListener.dialog.activity,action.clickListener.dialog.activity
                        .getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()
                    action.clickListener.dialog.activity.finish()
                    // The return stops the generic failure toast and refresh below from also
                    // running after finish().
                    return
                }
            }
            Toast.makeText(action.clickListener.dialog.activity,action.clickListener.dialog.activity
                .getString(R.string.toast_delete_plug_fail),Toast.LENGTH_SHORT).show()
            action.clickListener.dialog.activity.refreshByServer()
        }
    }
}
