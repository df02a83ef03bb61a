/*
 * Sends an off command to one IR device as a JSON PUT to the ir-devices path with did appended.
 * OffTaskResponseListener or OffTaskErrorListener handles the reply.
 */
package com.melratix.recipe.widget

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion
import com.melratix.recipe.widget.WidgetRemoteViewsFactory.Companion.context
import org.json.JSONObject

internal class ApplianceOffTask(private val companion: Companion,
                                private val did: String
) : () -> Unit {
    override fun invoke() {
        val jsonObject = JSONObject()
        jsonObject.put("control", "off")
        val jsonObjectRequest = OffTaskJsonRequest(this, jsonObject, Request.Method.PUT,
                "https://api.recipe-widget.example/prod/ir-devices/" + did, jsonObject,
                 OffTaskResponseListener,
                 OffTaskErrorListener)
        // Sets a 20-second timeout and no retries, so each invocation sends the request only once.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(jsonObjectRequest)
    }
}
