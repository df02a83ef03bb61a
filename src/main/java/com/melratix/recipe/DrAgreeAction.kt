/*
 * Posts the user's agreement to the service, then asks the fragment to reload from the server
 * whether or not the call succeeds. ForceDrClickListener builds this () -> Unit and hands it to
 * RecipeApplication.refreshToken. When run, it builds an envelope naming the inner method and
 * path, wraps it in a DrAgreeJsonRequest and queues it on the shared request queue.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class DrAgreeAction(private val listener: ForceDrClickListener): () -> Unit{
    override fun invoke() {
        // In the envelope, the target method and path sit beside a nested body, and the whole
        // object is sent as the request body.
        val requestObject = JSONObject()
        requestObject.put("method","POST")
        requestObject.put("path","/v1/user/update")
        val bodyObject = JSONObject()
        // With forceDR true the nested body is {"type":"promotion"}; otherwise it stays {}.
        if(listener.fragment.forceDR){
            bodyObject.put("type","promotion")
        }
        requestObject.put("body",bodyObject)

        val request= DrAgreeJsonRequest(
            owner = this,
            jsonObject = requestObject,
            method = Request.Method.POST,
            url = "https://api.vendor.example/prod/dr",
            body = requestObject,
            listener = Response.Listener  {
                listener.fragment.refreshByServer()
            },
            errorListener = Response.ErrorListener {
                // A failure shows a toast and still refreshes, so the screen follows the server's
                // state.
                Toast.makeText(listener.fragment.mainActivity,listener.fragment.mainActivity.getString(R.string.toast_agree_dr_fail),Toast.LENGTH_SHORT).show()
                listener.fragment.refreshByServer()
            }
        )
        // A 20-second timeout with zero retries means the POST is sent at most once; the backoff
        // multiplier has no effect when there are no retries.
        request.retryPolicy = DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        RecipeApplication.requestQueue.add(request)
    }

}
