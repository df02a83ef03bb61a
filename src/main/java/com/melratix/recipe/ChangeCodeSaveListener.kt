/*
 * Handles the save click of the change-code dialog. A blank code only shows a toast. Otherwise the
 * dialog closes, the activity's progress indicator appears, and inside the
 * RecipeApplication.refreshToken callback the new code is POSTed together with the device's
 * identifiers. On a body status of 200, the shared contents JSON gets the new code and is written
 * back to the local device row; any other outcome shows a failure toast. Both the response path
 * and the error path end with refreshByServer on the activity.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class ChangeCodeSaveListener(
    private val dialog: ApplianceBlindActivity.ChangeCodeDialog,
    private val context: android.content.Context,
    private val aid: String,
    private val contents: JSONObject,
    private val remoteCode: String?
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (dialog.findViewById<EditText>(R.id.codeEdit).text.trim().isEmpty()) {
            Toast.makeText(
                context,
                context.getString(R.string.toast_register_appliance_code),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // The code is trimmed, so surrounding spaces are neither sent to the server nor
            // stored.
            val code = dialog.findViewById<EditText>(R.id.codeEdit).text.toString().trim()
        dialog.changeCodeDialog.dismiss()
        dialog.activity.showInfinityProgress()
        // Because the request is built inside this callback, getHeaders reads cognitoUserSession
        // only after refreshToken has called back.
        RecipeApplication.refreshToken {
            val jsonObject = JSONObject()
            jsonObject.put("wifiId", dialog.activity.deviceModel.hid)
            jsonObject.put("nodeId", dialog.activity.deviceModel.did)
            jsonObject.put("irId", aid)
            jsonObject.put("address", dialog.activity.deviceModel.address)
            jsonObject.put("code", code)
            val requestQueue = RecipeApplication.requestQueue
            val jsonObjectRequest = object : JsonObjectRequest(
                com.android.volley.Request.Method.POST, "https://api.recipe-vendor.example/prod/node/switch/update-code",
                jsonObject,
                { response ->
                                if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                                    // Success depends on the body's ResponseStatus field, not the
                                    // HTTP status. A missing key or any other value falls through
                                    // to the failure toast.
                                    val settingsContentValues = ContentValues()
                                    // contents is the object passed in, so this put also changes
                                    // the caller's JSON, not just the stored row.
                                    contents.put("remoteCode", code)
                                    settingsContentValues.put("contents", contents.toString())
                                    // Only the row matching the activity's hdx and ddx receives
                                    // the new contents; the number of updated rows is not checked.
                                    dialog.activity.sqLiteDatabase.update(
                                        "device",
                                        settingsContentValues,
                                        "hdx = ${dialog.activity.hdx} AND ddx = ${dialog.activity.ddx}",
                                        null
                                    )
                                    // The message is formatted with the old remoteCode and then
                                    // the new code. A null remoteCode appears as "null" because
                                    // toString is called on the nullable value.
                                    Toast.makeText(
                                        context,
                                        String.format(
                                            context.getString(R.string.toast_add_device_appliance_change_code_success),
                                            remoteCode.toString(),
                                            code
                                        ),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    Toast.makeText(
                                        dialog.activity,
                                        dialog.activity.getString(R.string.toast_change_code_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                // This runs after both the success and the failure toast, so the
                                // screen reloads from the server either way.
                                dialog.activity.refreshByServer()
                },
                {
                    // Network errors and timeouts, including the 20-second limit set below, show
                    // the same failure message as a non-200 status.
                    Toast.makeText(
                        dialog.activity,
                        dialog.activity.getString(R.string.toast_change_code_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                    dialog.activity.refreshByServer()
                }
            ) {
                // Headers are built fresh for each request: a fixed JSON literal supplies
                // Content-Type, and a bearer token is read from the current session when Volley
                // asks for the headers.
                override fun getHeaders(): MutableMap<String, String> {
                    val jsonString = "{\"Content-Type\":\"application/json\"}"
                    val params = HashMap<String, String>()
                    val jsonObject = JSONObject(jsonString)
                    for (key in jsonObject.keys()) {
                        params.put(key, jsonObject.getString(key))
                    }
                    val accessToken = RecipeApplication.cognitoUserSession.accessToken
                    params.put(
                        "Authorization",
                        "Bearer ${accessToken.jwtToken}"
                    )
                    return params
                }
            }
            // A 20000 ms timeout with zero retries means the POST is sent only once, so the
            // backoff multiplier has no effect here.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // The request goes to the app's one request queue.
            requestQueue.add(jsonObjectRequest)
        }
        }
    }
}
