/*
 * Sends an update request for the switch whose id is stored in the device's addOn JSON, and locks
 * the update dialog while the request runs. onClick reads the id, disables both buttons and shows
 * the progress text. Then, inside the RecipeApplication.refreshToken callback, it queues a PUT
 * with a bearer token. Success and error both dismiss the dialog, show a toast and call
 * refreshByServer(), so the locked state never has to be undone.
 */
package com.melratix.recipe

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.melratix.recipe.application.RecipeApplication
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import org.json.JSONObject

internal class SwitchUpdateDialogConfirmListener(private val dialog: LightDetailActivity.SwitchUpdateDialog) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // If addOn is "{}" or has no id, the click does nothing and the dialog stays open and
        // enabled.
        if (dialog.activity.deviceModel.addOn != "{}") {
            val jsonObject = JSONObject(dialog.activity.deviceModel.addOn)
            if (jsonObject.has("id")) {
                // From here, back presses and outside touches cannot close the dialog and neither
                // button responds, so no second PUT can be queued while one is pending.
                dialog.switchUpdateDialog.setCancelable(false)
                dialog.findViewById<LinearLayout>(R.id.progressText).visibility = View.VISIBLE
                dialog.findViewById<FrameLayout>(R.id.cancel).isEnabled = false
                dialog.findViewById<FrameLayout>(R.id.ok).isEnabled = false
                dialog.findViewById<TextView>(R.id.cancelText)
                    .setTextColor(ContextCompat.getColor(dialog.activity, R.color.color7))
                dialog.findViewById<TextView>(R.id.okText)
                    .setTextColor(ContextCompat.getColor(dialog.activity, R.color.color7))

                RecipeApplication.refreshToken {
                    val stringRequest = object : StringRequest(
                        Request.Method.PUT,
                        "https://prod.api.smartlight.example/control-device/v1/node/" + jsonObject.getString("id") + "/zigbee/update",
                        Response.Listener { s ->
                            dialog.switchUpdateDialog.dismiss()
                            Toast.makeText(
                                dialog.activity,
                                dialog.activity.getString(R.string.toast_update_switch_success),
                                Toast.LENGTH_SHORT
                            ).show()
                            dialog.activity.refreshByServer()
                        },
                        Response.ErrorListener { e ->
                            dialog.switchUpdateDialog.dismiss()
                            Toast.makeText(
                                dialog.activity,
                                dialog.activity.getString(R.string.toast_update_zigbee_fail),
                                Toast.LENGTH_SHORT
                            ).show()
                            dialog.activity.refreshByServer()
                        }
                    ) {
                        // Read when the request is sent, so the token is the session's current
                        // access token at that time.
                        override fun getHeaders(): Map<String, String> {
                            val params = HashMap<String, String>()
                            params["Authorization"] =
                                "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                            params["Content-Type"] = "application/json"
                            return params
                        }

                        // Decodes the body as UTF-8 whatever charset the response declares; the
                        // cache entry still comes from the response headers.
                        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                            return try {
                                Response.success(
                                    String(response.data, Charset.forName("UTF-8")),
                                    HttpHeaderParser.parseCacheHeaders(response)
                                )
                            } catch (e: UnsupportedEncodingException) {
                                super.parseNetworkResponse(response)
                            }

                        }
                    }

                    // A 30000 ms timeout with zero retries allows one attempt, after which the
                    // error listener dismisses the dialog.
                    stringRequest.retryPolicy =
                            DefaultRetryPolicy(30 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

                    RecipeApplication.requestQueue.add(stringRequest)
                }
            }
        }
    }
}
