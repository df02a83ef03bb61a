/*
 * Posts the switch's new on/off state to the service, then reloads the fragment from the server.
 * SwitchChangeListener builds this action with the pressed state and passes it to
 * RecipeApplication.refreshToken as a () -> Unit. When run, it wraps an envelope in a
 * SwitchJsonRequest and queues it. On failure it turns the switch back and shows a toast whose
 * message depends on the error type.
 */
package com.melratix.recipe

import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class SwitchUpdateAction(private val listener: SwitchChangeListener,private val isChecked: Boolean) : () -> Unit{
    override fun invoke() {
        val requestObject = JSONObject()
        requestObject.put("method","POST")
        requestObject.put("path","/v1/user/updateActivated")
        val bodyObject = JSONObject()
        // Turning the switch on sends {"activated":true}; turning it off sends false.
        bodyObject.put("activated",isChecked)
        requestObject.put("body",bodyObject)

        val request= SwitchJsonRequest(
            owner = this,
            jsonObject = requestObject,
            method = Request.Method.POST,
            url = "https://api.vendor.example/prod/dr",
            body = requestObject,
            listener = Response.Listener {
                listener.fragment.refreshByServer()
            },
            errorListener = Response.ErrorListener { error ->
                val onOff = listener.fragment.layout.findViewById<SwitchCompat>(R.id.onOff)
                // Restores the switch to its state before the press, since the server did not
                // confirm the change.
                onOff.isChecked = !isChecked
                // A TimeoutError, raised after 20 seconds with no retry, gets its own message;
                // every other failure gets the generic switch message.
                if(error is TimeoutError){
                    Toast.makeText(listener.fragment.mainActivity,listener.fragment.mainActivity.getString(R.string.toast_dr_activate_fail),Toast.LENGTH_SHORT).show()
                }
                else{
                    Toast.makeText(listener.fragment.mainActivity,listener.fragment.mainActivity.getString(R.string.toast_control_switch_fail),Toast.LENGTH_SHORT).show()
                }
                // The fragment refreshes after a failure too, so the displayed data follows the
                // server.
                listener.fragment.refreshByServer()
            }
        )
        // Zero retries keep a single toggle from being posted twice.
        request.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        RecipeApplication.requestQueue.add(request)
    }
}
