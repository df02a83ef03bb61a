/*
 * Registers a light found over BLE. It builds a JSON body from the activity's hub, product,
 * gateway, friendly name and bleName, plus a color type taken from the given row. It posts that
 * body to the state endpoint through the app's request queue. On error it removes the hub and
 * switches the register page to its failure state.
 */
package com.melratix.recipe

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class SendBleStateAction(private val handler: AddLightObserver,
                         private val row: List<Any>) : ()-> Unit {
    /**
     * Exposes the observer this action was created with.
     */
    val outer: AddLightObserver
        get() = handler

    override fun invoke() {
        val jsonObject = JSONObject()

        jsonObject.put("wifiId", handler.activity.hubId)
        jsonObject.put("productId", handler.activity.productId)
        jsonObject.put("gatewayId", handler.activity.gatewayId)
        // row[1] must be a String holding an integer; otherwise the cast or toInt throws before
        // any request is built.
        jsonObject.put("colorType", (row[1] as String).toInt())
        jsonObject.put("friendlyName", handler.activity.friendlyName)
        jsonObject.put("bleName", handler.activity.bleName)

        val stateRequest =
                RegisterJsonRequest(this, jsonObject, Request.Method.POST,
                        "https://api.bulbvendor.example/prod/wifibulb/state/using-ble",
                        jsonObject, RegisterResponseListener(this),
                        Response.ErrorListener {
                            // On failure the hub is deleted first. The page then hides the back
                            // filter and progress, shows the failure icon and title, and clears
                            // the name field.
                            handler.activity.deleteHub()

                            handler.activity.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
                            handler.activity.findViewById<TextView>(R.id.registerTitle).text = handler.activity.getString(R.string.message_add_light_page_5_2)
                            handler.activity.findViewById<ProgressBar>(R.id.registerProgress).visibility = View.GONE
                            handler.activity.findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE
                            handler.activity.findViewById<EditText>(R.id.nameEdit).setText(null)

                            Toast.makeText(handler.activity, handler.activity.getString(R.string.toast_add_lighting_fail), Toast.LENGTH_SHORT).show()
                        })

        // The 20-second timeout with zero retries means one failed or slow attempt goes straight
        // to the error listener.
        stateRequest.retryPolicy = DefaultRetryPolicy(20 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(stateRequest)
    }
}
