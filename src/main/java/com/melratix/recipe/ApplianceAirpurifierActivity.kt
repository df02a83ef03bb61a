package com.melratix.recipe

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.amazonaws.mobileconnectors.cognitoidentityprovider.tokens.CognitoAccessToken
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.HashMap
import org.json.JSONObject

class ApplianceAirpurifierActivity : Activity() {

    /**
     * StringRequest that adds a Bearer access token and a JSON content type, and decodes the body
     * as UTF-8.
     */
    class RefreshStringRequest(private val owner: Any, method: Int, url: String,
        listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, url, listener, errorListener) {

        /**
         * Built on every call, so each send uses the session's current access token.
         */
        override fun getHeaders() : Map<String, String> {
            val map: MutableMap<String, String> = HashMap()

            val accessToken = RecipeApplication.cognitoUserSession.accessToken

            map["Authorization"] = "Bearer " + accessToken.jwtToken
            map["Content-Type"] = "application/json"

            return map
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            try {
                // Decodes as UTF-8 whatever charset the response headers declare. Cache headers
                // still come from the response.
                val jsonData = String(response.data, Charset.forName("UTF-8"))

                return Response.success(
                    jsonData,
                    HttpHeaderParser.parseCacheHeaders(response))

            } catch (e: UnsupportedEncodingException) {
                return super.parseNetworkResponse(response)
            }

        }

    }

    /**
     * Renames the device in two server steps: validate the name, then update it. Only after the
     * update returns ResponseStatus 200 is the local "device" row changed. The old name,
     * deviceModel.name, is still in place for the success toast.
     */
    inner class RenameClickListener : View.OnClickListener {
        private val context: Context
        private val dialog: RenameDialog

        constructor(context: Context, dialog: RenameDialog) {
            this.context = context
            this.dialog = dialog
        }

        override fun onClick(v: View?) {
            val name:CharSequence = dialog.findViewById<EditText>(R.id.nameEdit).text

            // Whitespace-only input is refused here with no network call. The name that is sent,
            // newName, keeps its surrounding spaces.
            if (name.trim().isEmpty()) {
                Toast.makeText(context, context.getString(R.string.toast_register_appliance_name), Toast.LENGTH_SHORT).show()
                return
            }

            showInfinityProgress()

            var newName = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()

            dialog.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)


            // Both requests are built inside the refresh callback. Their getHeaders reads
            // cognitoUserSession when Volley sends the request, after the refresh.
            RecipeApplication.refreshToken{
                val jsonBody = JSONObject()
                jsonBody.put("friendlyName", newName)

                // Validate the new name first, then update it on the server
                val URL = "https://api.vendor.example/prod/system/alexa-naming-rule-validation"
                val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
                    Request.Method.POST, URL, jsonBody,
                    Response.Listener { response ->
                        try {
                            if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                                // The dialog closes as soon as validation passes, before the
                                // update request is sent.
                                dialog.renameDialog.dismiss()

                                // Reuses the validated body, so the update request sends the same
                                // friendlyName plus irDevId.
                                jsonBody.put("irDevId", deviceModel.did)

                                val URL = "https://api.vendor.example/prod/irdev/update-friendlyname"
                                val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
                                    Request.Method.POST, URL, jsonBody,
                                    Response.Listener { response ->
                                        try {
                                            // A response without ResponseStatus is treated the
                                            // same as a non-200 status.
                                            if (response.has("ResponseStatus")) {
                                                if (response.getInt("ResponseStatus") == 200) {
                                                    // ContentValues
                                                    val values = ContentValues()
                                                    values.put("name", newName)
                                                    // Runs only after the server accepted the name, so
                                                    // the local row never gets ahead of the server.
                                                    sqLiteDatabase.update("device", values, "hdx = " + hdx + " AND ddx = " + ddx, null)
                                                    Toast.makeText(context, context.getString(R.string.toast_add_device_appliance_rename_success).format(deviceModel.name, newName), Toast.LENGTH_SHORT).show()
                                                }
                                                else {
                                                    Toast.makeText(this@ApplianceAirpurifierActivity, getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT ).show()
                                                }
                                            }else{
                                                Toast.makeText(this@ApplianceAirpurifierActivity, getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT ).show()
                                            }
                                            // Runs after both the success and the failure outcome,
                                            // so the screen reloads from the server either way.
                                            refreshByServer()

                                        }finally {}
                                    }, Response.ErrorListener {
                                        Toast.makeText(this@ApplianceAirpurifierActivity, getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT ).show()
                                        refreshByServer()
                                    }) {
                                    override fun getHeaders(): MutableMap<String, String> {
                                        val params: MutableMap<String, String> = HashMap()
                                        val accessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
                                        params["Authorization"] = "Bearer " + accessToken.jwtToken
                                        params["Content-Type"] = "application/json"
                                        return params
                                    }
                                }

                                // Same policy as the validation request: 20 s timeout, 0 retries.
                                jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f)
                                val requestQueueTemp = Volley.newRequestQueue(this@ApplianceAirpurifierActivity)
                                requestQueueTemp.add(jsonObjectRequest)
                            } else {
                                // After a failed validation the field is emptied and unfocused so
                                // a new name can be typed.
                                dialog.findViewById<EditText>(R.id.nameEdit).setText("")
                                if (dialog.findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                                    dialog.findViewById<EditText>(R.id.nameEdit).clearFocus()
                                }
                                dismissInfinityProgress()

                                // The toast depends on substrings of errorMessage. "Exist" means a
                                // duplicate name, and the return skips the next check. "not
                                // allows" means a rejected name. Any other or missing message
                                // shows no toast.
                                if (response.has("errorMessage")) {
                                    val errorMsg = response.getString("errorMessage")
                                    if (errorMsg.contains("Exist")) {
                                        Toast.makeText(context, context.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                                        return@Listener
                                    }
                                }
                                if (response.has("errorMessage")) {
                                    val errorMsg = response.getString("errorMessage")
                                    if (errorMsg.contains("not allows")) {
                                        Toast.makeText(context, context.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                        finally {}
                    },
                    Response.ErrorListener {
                        // A network or HTTP error clears the typed name along with hiding the
                        // progress indicator.
                        dialog.findViewById<EditText>(R.id.nameEdit).text = null
                        dismissInfinityProgress()

                        Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                    }) {
                    override fun getHeaders(): MutableMap<String, String> {
                        val params: MutableMap<String, String> = HashMap()
                        val accessToken: CognitoAccessToken = RecipeApplication.cognitoUserSession.accessToken
                        params["Authorization"] = "Bearer " + accessToken.jwtToken
                        params["Content-Type"] = "application/json"
                        return params
                    }
                }

                // A 20 s timeout with 0 retries sends each POST at most once. The 1.0f backoff
                // multiplier has no effect without retries.
                jsonObjectRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f)
                val requestQueueTemp = Volley.newRequestQueue(context)
                requestQueueTemp.add(jsonObjectRequest)


            }
        }
    }

    private inner class ShowSoftInputRunnable(private val dialog: RenameDialog) : Runnable {
        override fun run() {
            dialog.inputMethodManager.showSoftInput(dialog.findViewById(R.id.nameEdit), 0)
        }
    }

    class OnCreateClickListener13 : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    class OnCreateClickListener15 : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    class OnCreateClickListener17 : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

}
