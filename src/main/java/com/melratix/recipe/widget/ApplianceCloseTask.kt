/*
 * Sends a close command for one node as a JSON POST through the shared Volley queue and does not
 * wait for the result. CloseTaskResponseListener or CloseTaskErrorListener handles the reply, and
 * both end by calling refreshByServer.
 */
package com.melratix.recipe.widget

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import org.json.JSONObject

internal class ApplianceCloseTask(private val companion: Companion, private val hid: String,
                                  private val did: String,
                                  private val address: String,
                                  private val contents: JSONObject
) : () -> Unit {
    override fun invoke() {
        val jsonObject = JSONObject()
        jsonObject.put("wifiId", hid)
        jsonObject.put("nodeId", did)
        jsonObject.put("address", address)
        // Copies functionType from contents when the key is present: {"functionType": 3} sends 3
        // and {} sends 0. getInt throws if the value cannot be read as an int.
        jsonObject.put("functionType", if(contents.has("functionType")) contents.getInt("functionType") else 0)
        jsonObject.put("control", "close")
        jsonObject.put("channel", 15)
        val jsonObjectRequest = CloseTaskJsonRequest(this, jsonObject, Request.Method.POST,
                "https://api.recipe-widget.example/prod/control/zb", jsonObject,
                CloseTaskResponseListener,
                CloseTaskErrorListener)
        // Uses a 20-second timeout with zero retries, so a slow server gets one attempt before the
        // error listener runs.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(jsonObjectRequest)
    }

}
