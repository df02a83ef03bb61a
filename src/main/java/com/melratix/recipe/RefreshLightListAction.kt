/*
 * Fetches the user's Wi-Fi node list with a POST and rebuilds the activity's light list from it.
 * Each returned node becomes a row. Tapping a row stores that node's gateway id, node id and
 * address on the activity, then sends a control command for the selected appliance model. A
 * successful command opens the check-appliance dialog, while a failure at either stage shows a
 * toast. Both requests go through the shared Volley queue with one attempt and a 20-second
 * timeout, and each hides the activity's infinite progress indicator when it finishes.
 */
package com.melratix.recipe

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import org.json.JSONObject

/**
 * Implementing a no-argument function type lets this be called like a plain callback, and each
 * call sends a new request.
 */
internal class RefreshLightListAction(private val activity: AddApplianceActivity) : () -> Unit {

    override fun invoke() {
        val gatewayRequest = LightListStringRequest(
            this,
            Request.Method.POST,
            "https://api.homecontrol.example/prod/user/wifi-node-list",
            Response.Listener<String> {
                // On this success path, the progress indicator is hidden and findLight is made
                // visible before the body is checked, so both happen even when the status says
                // failure.
                activity.dismissInfinityProgress()
                val findLight = activity.findViewById<LinearLayout>(R.id.findLight)
                findLight.visibility = View.VISIBLE
                val lightListView = activity.findViewById<LinearLayout>(R.id.lightListView)
                // Old rows are removed before parsing, so repeated refreshes never stack
                // duplicates, and a failed response leaves the list empty.
                lightListView.removeAllViews()
                val responseObj = JSONObject(it)
                // A missing ResponseStatus, or any value other than 200, is treated as failure.
                if (responseObj.has("ResponseStatus") && responseObj.getInt("ResponseStatus") == 200) {
                    val dataArray = responseObj.getJSONArray("Data")
                    for (index in 0 until dataArray.length()) {
                        val json = dataArray.getJSONObject(index)
                        val hubId = json.getString("wifiId")
                        // A node without nodeId falls back to its wifiId. For example,
                        // {"wifiId":"w1"} gives did = "w1".
                        val did = if (json.has("nodeId")) {
                            json.getString("nodeId")
                        } else {
                            json.getString("wifiId")
                        }
                        // The address is read as an int and kept as a string on the activity. For
                        // example, 5 becomes "5".
                        val address = json.getInt("address")
                        val addressInt = address.toString()
                        val childItem =
                            View.inflate(activity, R.layout.item_model, null)
                        val legendName = childItem.findViewById<TextView>(R.id.name)
                        legendName.text = json.getString("friendlyName")
                        // Each row's listener captures its own hubId, did and addressInt, so
                        // tapping a row overwrites the shared activity fields with that row's
                        // values.
                        childItem.setOnClickListener(object : OnSingleClickListener() {
                            override fun onSingleClick(v: View?) {
                                activity.hubId = hubId
                                activity.did = did
                                activity.address = addressInt
                                // The progress indicator shown here is hidden by whichever
                                // listener of the control request runs.
                                activity.showInfinityProgress()
                                // The control request is built and queued only inside the block
                                // handed to refreshToken.
                                RecipeApplication.refreshToken {
                                    val controlRequest = object : JsonObjectRequest(
                                        Method.POST,
                                        "https://api.homecontrol.example/prod/control/irdev",
                                        JSONObject().also {
                                            it.put("wifiId", activity.hubId)
                                            it.put("address", activity.address)
                                            it.put("electType", activity.selectAppliance)
                                            it.put("irId", activity.selectModelId)
                                            // Only the control type "power" is sent as "power".
                                            // Any other value, including null, sends "on".
                                            if (activity.selectModelControl == "power") {
                                                it.put("control", "power")
                                            } else {
                                                it.put("control", "on")
                                            }
                                        },
                                        Response.Listener {
                                            activity.dismissInfinityProgress()

                                            if (it.has("ResponseStatus")) {
                                                if (it.getInt("ResponseStatus") == 200) {
                                                    // Each success creates a new dialog and replaces the
                                                    // activity's earlier reference. The isShowing check
                                                    // applies only to this new instance.
                                                    activity.checkApplianceDialog = activity.CheckApplianceDialog(activity)
                                                    val window = activity.checkApplianceDialog.window
                                                    if (window != null) {
                                                        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                                                    }
                                                    activity.checkApplianceDialog.ownerActivity = activity
                                                    if (!activity.checkApplianceDialog.isShowing) {
                                                        activity.checkApplianceDialog.show()
                                                    }
                                                } else {
                                                    Toast.makeText(activity,activity.getString(R.string.toast_control_power_fail), Toast.LENGTH_SHORT).show()
                                                }
                                            } else {
                                                Toast.makeText(activity,activity.getString(R.string.toast_control_power_fail), Toast.LENGTH_SHORT).show()
                                            }
                                        },
                                        Response.ErrorListener {
                                            activity.dismissInfinityProgress()
                                            Toast.makeText(activity,activity.getString(R.string.toast_control_power_fail), Toast.LENGTH_SHORT).show()
                                        }) {
                                        // The headers are rebuilt on each call, so the token is
                                        // read when Volley sends the request. This map replaces
                                        // the base request's headers.
                                        override fun getHeaders(): MutableMap<String, String> {
                                            val headers = HashMap<String, String>()
                                            headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                            headers["Content-Type"] = "application/json"
                                            return headers
                                        }
                                    }
                                    // The 20000 ms timeout with 0 retries means exactly one
                                    // attempt. The backoff multiplier only matters when there are
                                    // retries.
                                    controlRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                                    RecipeApplication.requestQueue.add(controlRequest)
                                }
                            }
                        })
                        val lightListView = activity.findViewById<LinearLayout>(R.id.lightListView)
                        lightListView.addView(childItem)
                    }
                } else {
                    // On this failure path the list stays empty, because its rows were removed
                    // above.
                    Toast.makeText(activity,activity.getString(R.string.toast_refresh_lights_list_fail), Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // A network or HTTP error hides the progress indicator and shows findLight, just
                // as the success path does, before the toast.
                activity.dismissInfinityProgress()
                val findLight = activity.findViewById<LinearLayout>(R.id.findLight)
                findLight.visibility = View.VISIBLE
                Toast.makeText(activity,activity.getString(R.string.toast_refresh_lights_list_fail), Toast.LENGTH_SHORT).show()
            }
        )

        gatewayRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(gatewayRequest)
    }
}
