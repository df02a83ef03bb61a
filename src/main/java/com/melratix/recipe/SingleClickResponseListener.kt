/*
 * Handles a JSON reply that must report ResponseStatus 200 before setup continues, and then either
 * moves the screen forward or registers the appliance. For a blind, a 200 reply jumps to page_6 of
 * the activity's flipper. For any other appliance type, it posts the hub, node, address, type,
 * model, category code and friendly name to the irdev registration endpoint, and that second reply
 * decides whether the activity closes with result 111. A non-200 first reply clears the name
 * field, stops the progress indicator and turns known error messages into toasts.
 */
package com.melratix.recipe

import android.widget.EditText
import android.widget.Toast
import android.widget.ViewFlipper
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class SingleClickResponseListener(private val clickListener: ValidateNameAction) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        // A reply without ResponseStatus is treated as a failure and does not throw, because has()
        // is checked before getInt().
        if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
            // Blinds make no registration call here: the progress indicator stops and the flipper
            // goes straight to page_6.
            if (clickListener.createClickListener.activity.selectAppliance == "blind") {
                clickListener.createClickListener.activity.dismissInfinityProgress()
                val viewFlipper: ViewFlipper =
                    clickListener.createClickListener.activity.findViewById(R.id.viewFlipper)
                viewFlipper.displayedChild =
                    clickListener.createClickListener.activity.findViewById<ViewFlipper>(R.id.viewFlipper)
                        .indexOfChild(
                            clickListener.createClickListener.activity.findViewById(
                                R.id.page_6
                            )
                        )
            } else {
                // Every other appliance type is registered with the values the activity collected.
                // The progress indicator keeps running until this second request answers.
                val jsonObject = JSONObject()
                jsonObject.put("wifiId", clickListener.createClickListener.activity.hubId)
                jsonObject.put("nodeId", clickListener.createClickListener.activity.did)
                jsonObject.put("address", clickListener.createClickListener.activity.address)
                jsonObject.put("electType", clickListener.createClickListener.activity.selectAppliance)
                jsonObject.put("irId", clickListener.createClickListener.activity.selectModelId)
                jsonObject.put(
                    "cateCode",
                    clickListener.createClickListener.activity.selectModelCateCode
                )
                jsonObject.put("friendlyName", clickListener.createClickListener.activity.friendlyName)
                val jsonRequest: JsonObjectRequest = object : JsonObjectRequest(
                    Method.POST,
                    "https://api.recipe-backend.example/prod/irdev/regist",
                    jsonObject,
                    Response.Listener { response ->
                        clickListener.createClickListener.activity.dismissInfinityProgress()
                        // The registration reply is tested the same way as the first one.
                        // dismissInfinityProgress has already run, so neither branch leaves the
                        // indicator showing.
                        if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                            // The success toast fills the format string with the trimmed text of
                            // the name field.
                            Toast.makeText(clickListener.createClickListener.activity,
                                String.format(
                                    clickListener.createClickListener.activity.getString(
                                        R.string.toast_register_appliance_success
                                    ), clickListener.createClickListener.activity.findViewById<EditText>(R.id.nameEdit).text.trim()
                                ), Toast.LENGTH_SHORT).show()
                            // In this file, only this path sets result code 111, just before the
                            // activity closes.
                            clickListener.createClickListener.activity.setResult(111)
                            clickListener.createClickListener.activity.finish()
                        } else {
                            Toast.makeText(clickListener.createClickListener.activity,
                                clickListener.createClickListener.activity.getString(R.string.toast_add_appliance_fail),
                                Toast.LENGTH_SHORT)
                                .show()
                        }
                    },
                    Response.ErrorListener {
                        // Unlike a non-200 registration reply, a transport error also clears the
                        // name field.
                        clickListener.createClickListener.activity.findViewById<EditText>(R.id.nameEdit).setText(null)
                        clickListener.createClickListener.activity.dismissInfinityProgress()
                        Toast.makeText(clickListener.createClickListener.activity,
                            clickListener.createClickListener.activity.getString(R.string.toast_add_appliance_fail),
                            Toast.LENGTH_SHORT)
                            .show()
                    }
                ) {
                    override fun getHeaders(): MutableMap<String, String> {
                        val jwtToken: String =
                            RecipeApplication.cognitoUserSession.accessToken.jwtToken
                        val headers: MutableMap<String, String> = HashMap()
                        headers["Authorization"] = "Bearer $jwtToken"
                        headers["Content-Type"] = "application/json"
                        return headers
                    }
                }
                // As with the control command, a 20 000 ms timeout with zero retries keeps a
                // registration POST from being sent twice.
                jsonRequest.retryPolicy = DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                // The request goes to the app's one request queue.
                RecipeApplication.requestQueue.add(jsonRequest)
            }
        } else {
            // Every non-200 first reply clears the name and stops the progress indicator before
            // any message is chosen.
            clickListener.createClickListener.activity.findViewById<EditText>(R.id.nameEdit).setText(null)
            clickListener.createClickListener.activity.dismissInfinityProgress()
            // The "Exist" test runs first, so a message containing both phrases shows only the
            // duplicate-name toast. A message matching neither phrase, or a reply without
            // errorMessage, shows no toast at all.
            if (response.has("errorMessage") && response.getString("errorMessage").contains("Exist")) {
                Toast.makeText(clickListener.createClickListener.activity,
                    clickListener.createClickListener.activity.getString(R.string.message_error_overlap_name),
                    Toast.LENGTH_SHORT)
                    .show()
            } else if (response.has("errorMessage") && response.getString("errorMessage")
                    .contains("not allows")
            ) {
                // contains() is case-sensitive, so the server message must include "not allows"
                // exactly as written.
                Toast.makeText(clickListener.createClickListener.activity,
                    clickListener.createClickListener.activity.getString(R.string.message_error_not_available_name),
                    Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }
}
