/*
 * Handles the confirm click of the firmware update dialog. It dismisses the dialog, shows the
 * progress indicator and refreshes the token, then sends a PUT to the hub or node zigbee update
 * endpoint with a bearer token. On success it shows a hub-specific or light-specific toast that
 * includes the device name. On error it shows a generic failure toast. Both paths then call
 * refreshByServer.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class FirmwareUpdateClickListener(private val dialog: LightDetailActivity.FirmwareUpdateDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.firmwareUpdateDialog.dismiss()
        dialog.activity.showInfinityProgress()
        RecipeApplication.refreshToken {
            // The path is chosen by the hub flag, for example a hub with hid "h1" gives
            // ".../control-device/v1/hub/h1/zigbee/update", while a node uses its did under
            // "node/".
            val url = "https://prod.api.lightcontrol.example/" + if (dialog.activity.hub) {
                "control-device/v1/hub/" + dialog.activity.deviceModel.hid + "/zigbee/update"
            } else {
                "control-device/v1/node/" + dialog.activity.deviceModel.did + "/zigbee/update"
            }

            // The response text is ignored; only success or failure decides which toast appears.
            val listener = Response.Listener<String> {
                if (dialog.activity.hub) {
                    Toast.makeText(dialog.activity, String.format(dialog.activity.getString(R.string.toast_update_hub_zigbee_success), dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(dialog.activity, String.format(dialog.activity.getString(R.string.toast_update_light_zigbee_success), dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
                }
                dialog.activity.refreshByServer()
            }

            val errorListener = Response.ErrorListener {
                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_update_zigbee_fail), Toast.LENGTH_SHORT).show()
                dialog.activity.refreshByServer()
            }

            val request = object : StringRequest(
                Method.PUT,
                url,
                listener,
                errorListener) {
                // The headers are built when the request is sent, so the token read here is the
                // one available after the refreshToken callback ran.
                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }

                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    return try {
                        // The body is always decoded as UTF-8, whatever charset the response
                        // headers declare; cache headers still come from the response.
                        val utf8String = String(response.data, Charset.forName("UTF-8"))
                        Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                    } catch (e: UnsupportedEncodingException) {
                        super.parseNetworkResponse(response)
                    }
                }
            }
            // A 40-second timeout, twice that of the other requests here, with zero retries so the
            // update is not triggered twice.
            request.retryPolicy = DefaultRetryPolicy(40000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(request)
        }
    }
}
