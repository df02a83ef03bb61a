package com.melratix.recipe

import android.content.Context
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class MainFragmentHome {
    /**
     * Holds the click handlers for a dialog with two buttons. Each button sends one fixed command
     * to the appliance whose ids the handler was built with.
     */
    inner class TwoButtonApplianceDialog {
        /**
         * Sends "close" to a blind or "off" to an IR device. Apart from the control value, it
         * mirrors OpenClickListener.
         */
        inner class CloseClickListener(
            private val isBlind: Boolean,
            private val hid: String,
            private val did: String,
            private val address: String,
            private val functionType: Int,
            private val context: Context
        ) : View.OnClickListener {
            /**
             * The progress indicator is shown before the token refresh, so it already covers the
             * refresh delay as well as the request.
             */
            override fun onClick(v: View?) {
                showInfinityProgress()
                // The token refresh runs first so that getHeaders, which reads the session token
                // only when Volley sends the request, picks up the refreshed token.
                RecipeApplication.refreshToken {
                    // Blind nodes and IR devices use different endpoints. Blinds take a POST
                    // addressed by hid, did, address and functionType. IR devices take a PUT with
                    // did in the path and only the control value in the body.
                    if (isBlind) {
                        val json = JSONObject()
                        json.put("wifiId", hid)
                        json.put("nodeId", did)
                        json.put("address", address)
                        json.put("functionType", functionType)
                        json.put("control", "close")
                        // The channel is sent as the fixed value 15 on every blind command; it is
                        // not taken from the listener's arguments.
                        json.put("channel", 15)

                        val req = object : JsonObjectRequest(
                            Method.POST,
                            "https://api.appliance-control.example/prod/control/zb",
                            json,
                            Response.Listener {
                                // An HTTP 2xx reply can still carry a failure. Only a body with
                                // ResponseStatus equal to 200 counts as success; a missing field
                                // or any other value shows the failure toast.
                                if (!it.has("ResponseStatus") ||
                                    it.getInt("ResponseStatus") != 200
                                ) {
                                    Toast.makeText(
                                        context,
                                        mainActivity.getString(R.string.toast_control_appliance_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                // The server state is reloaded on both success and failure, so the
                                // screen reflects what the appliance actually did rather than what
                                // was requested.
                                refreshByServer()
                            },
                            Response.ErrorListener {
                                Toast.makeText(
                                    context,
                                    mainActivity.getString(R.string.toast_control_appliance_fail),
                                    Toast.LENGTH_SHORT
                                ).show()
                                refreshByServer()
                            }) {
                            // Volley calls this when the request is sent, not when it is built, so
                            // the Authorization header carries whatever token the session holds at
                            // send time.
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                headers["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                headers["Content-Type"] = "application/json"
                                return headers
                            }
                        }
                        // The 20000 ms timeout and zero retries mean each command is sent once. A
                        // slow reply surfaces as a TimeoutError rather than a repeated open or
                        // close. The backoff multiplier has no effect with zero retries.
                        req.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        Volley.newRequestQueue(mainActivity).add(req)
                    } else {
                        // Only the control value is sent. The IR device is identified solely by
                        // did in the URL, so hid, address and functionType are unused on this
                        // path.
                        val json = JSONObject()
                        json.put("control", "off")

                        val req = object : JsonObjectRequest(
                            Method.PUT,
                            "https://api.appliance-control.example/prod/ir-devices/$did",
                            json,
                            Response.Listener {
                                refreshByServer()
                            },
                            Response.ErrorListener {
                                // A timeout has no response body, so it is handled before the body
                                // checks and always gets the generic failure message.
                                if (it is TimeoutError) {
                                    Toast.makeText(
                                        context,
                                        mainActivity.getString(R.string.toast_control_appliance_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    // The body is inspected only when a response exists and is
                                    // non-empty. A connection error, or an error status with no
                                    // body, falls through to the generic failure toast.
                                    if (it.networkResponse != null && it.networkResponse.data.isNotEmpty()) {
                                        // A body containing "not found" means the IR device no
                                        // longer exists. The dialog is closed so the user cannot
                                        // keep sending commands to it; every other error body
                                        // leaves the dialog open.
                                        if (it.networkResponse.data.toString(Charsets.UTF_8)
                                                .contains("not found")
                                        ) {
                                            Toast.makeText(
                                                context,
                                                mainActivity.getString(R.string.toast_not_found_appliance),
                                                Toast.LENGTH_SHORT
                                            ).show()

                                            twoButtonApplianceDialog.dismiss()
                                        } else {
                                            Toast.makeText(
                                                context,
                                                mainActivity.getString(R.string.toast_control_appliance_fail),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    } else {
                                        Toast.makeText(
                                            context,
                                            mainActivity.getString(R.string.toast_control_appliance_fail),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                                refreshByServer()
                            }) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                headers["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                headers["Content-Type"] = "application/json"
                                return headers
                            }
                        }
                        req.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        Volley.newRequestQueue(mainActivity).add(req)
                    }
                }
            }
        }

        /**
         * Sends "open" to a blind or "on" to an IR device. Any change to the request, headers,
         * retry policy or error handling must be matched in CloseClickListener.
         */
        inner class OpenClickListener(
            private val isBlind: Boolean,
            private val hid: String,
            private val did: String,
            private val address: String,
            private val functionType: Int,
            private val context: Context
        ) : View.OnClickListener {
            override fun onClick(v: View?) {
                showInfinityProgress()
                RecipeApplication.refreshToken {
                    if (isBlind) {
                        val json = JSONObject()
                        json.put("wifiId", hid)
                        json.put("nodeId", did)
                        json.put("address", address)
                        json.put("functionType", functionType)
                        json.put("control", "open")
                        json.put("channel", 15)

                        val req = object : JsonObjectRequest(
                            Method.POST,
                            "https://api.appliance-control.example/prod/control/zb",
                            json,
                            Response.Listener {
                                if (!it.has("ResponseStatus") ||
                                    it.getInt("ResponseStatus") != 200
                                ) {
                                    Toast.makeText(
                                        context,
                                        mainActivity.getString(R.string.toast_control_appliance_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                refreshByServer()
                            },
                            Response.ErrorListener {
                                Toast.makeText(
                                    context,
                                    mainActivity.getString(R.string.toast_control_appliance_fail),
                                    Toast.LENGTH_SHORT
                                ).show()
                                refreshByServer()
                            }) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                headers["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                headers["Content-Type"] = "application/json"
                                return headers
                            }
                        }
                        req.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        Volley.newRequestQueue(mainActivity).add(req)
                    } else {
                        val json = JSONObject()
                        json.put("control", "on")

                        val req = object : JsonObjectRequest(
                            Method.PUT,
                            "https://api.appliance-control.example/prod/ir-devices/$did",
                            json,
                            Response.Listener {
                                refreshByServer()
                            },
                            Response.ErrorListener {
                                // Same error handling as the off command: timeout, then "not
                                // found", then the generic failure.
                                if (it is TimeoutError) {
                                    Toast.makeText(
                                        context,
                                        mainActivity.getString(R.string.toast_control_appliance_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    if (it.networkResponse != null && it.networkResponse.data.isNotEmpty()) {
                                        if (it.networkResponse.data.toString(Charsets.UTF_8)
                                                .contains("not found")
                                        ) {
                                            Toast.makeText(
                                                context,
                                                mainActivity.getString(R.string.toast_not_found_appliance),
                                                Toast.LENGTH_SHORT
                                            ).show()

                                            // Dismissing the dialog here also drops the other
                                            // button, so no further command goes to a device the
                                            // server reports missing.
                                            twoButtonApplianceDialog.dismiss()
                                        } else {
                                            Toast.makeText(
                                                context,
                                                mainActivity.getString(R.string.toast_control_appliance_fail),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    } else {
                                        Toast.makeText(
                                            context,
                                            mainActivity.getString(R.string.toast_control_appliance_fail),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                                refreshByServer()
                            }) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers = HashMap<String, String>()
                                headers["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                headers["Content-Type"] = "application/json"
                                return headers
                            }
                        }
                        req.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        Volley.newRequestQueue(mainActivity).add(req)
                    }
                }
            }
        }
    }
}
