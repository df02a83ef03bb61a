package com.melratix.recipe

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.messaging.FirebaseMessaging
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.widget.WidgetRemoteViewsFactory
import org.json.JSONObject

class MainFragmentHome : Fragment() {

    private inner class PowerOnClickListener(private val i: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            showInfinityProgress()
            // The request is built inside the token callback. The gid for position i is read from
            // lightsGroupModel when that callback runs, not when the listener is created.
            RecipeApplication.refreshToken {
                JSONObject().apply { put("power", "on") }.also { msg ->
                    object : JsonObjectRequest(
                        Request.Method.PUT,
                        "https://api.lighting-service.example/prod/groups/" + lightsGroupModel[i].gid + "/control",
                        msg, Response.Listener { response ->
                            if (response.has("ResponseStatus")) {
                                // Success is judged by the body's ResponseStatus field, not the
                                // HTTP status. A body without the field counts as a failure.
                                if (response.getInt("ResponseStatus") != 200) {
                                    Toast.makeText(
                                        mainActivity,
                                        mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                Toast.makeText(
                                    mainActivity,
                                    mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                                ).show()
                            }
                            // Runs on every outcome, so the shown power state is re-read from the
                            // server rather than assumed from this request.
                            refreshByServer()
                        }, Response.ErrorListener {
                            Toast.makeText(
                                mainActivity,
                                mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                            ).show()
                            refreshByServer()
                        }) {
                        // The token is read when Volley asks for headers, after refreshToken has
                        // run.
                        override fun getHeaders(): Map<String, String> {
                            return HashMap<String, String>().apply {
                                this["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                this["Content-Type"] = "application/json"
                            }
                        }
                    }.apply { retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f) }.also {
                        Volley.newRequestQueue(mainActivity).add(it)
                    }
                }
            }
        }
    }

    private inner class PowerOffClickListener(private val i: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            showInfinityProgress()
            RecipeApplication.refreshToken {
                JSONObject().apply { put("power", "off") }.also { msg ->
                    object : JsonObjectRequest(
                        Request.Method.PUT,
                        "https://api.lighting-service.example/prod/groups/" + lightsGroupModel[i].gid + "/control",
                        msg, Response.Listener { response ->
                            if (response.has("ResponseStatus")) {
                                // Same rule as the power-on path: a missing or non-200
                                // ResponseStatus shows the failure toast.
                                if (response.getInt("ResponseStatus") != 200) {
                                    Toast.makeText(
                                        mainActivity,
                                        mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                Toast.makeText(
                                    mainActivity,
                                    mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                                ).show()
                            }
                            refreshByServer()
                        }, Response.ErrorListener {
                            Toast.makeText(
                                mainActivity,
                                mainActivity.getString(R.string.toast_control_group_fail), Toast.LENGTH_SHORT
                            ).show()
                            refreshByServer()
                        }) {
                        override fun getHeaders(): Map<String, String> {
                            return HashMap<String, String>().apply {
                                this["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                this["Content-Type"] = "application/json"
                            }
                        }
                    }.apply { retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f) }.also {
                        Volley.newRequestQueue(mainActivity).add(it)
                    }
                }
            }
        }
    }



    /**
     * Sends the same Authorization and Content-Type headers as the inline control requests.
     */
    private class ControlRequest(private val jsonObject: JSONObject,
                                 private val power: String,
                                 method: Int, url: String?,
                                 jsonRequest: JSONObject?,
                                 listener: Response.Listener<JSONObject?>?,
                                 errorListener: Response.ErrorListener?)
        : JsonObjectRequest(method, url, jsonRequest, listener,
        errorListener ) {
        override fun getHeaders(): Map<String, String> {
            return HashMap<String, String>().apply {
                this["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                this["Content-Type"] = "application/json"
            }
        } // End getHeaders()
    } // End ControlRequest nested class

    private val refreshByServerAction: () -> Unit = {
        object : DeviceStringRequest(
            Request.Method.GET,
            "https://api.lighting-service.example/prod/users/devices",
            DeviceStringRequestListener(this@MainFragmentHome),
            Response.ErrorListener {
                /**
                 * The progress is dismissed first because every branch below ends this refresh.
                 */
                dismissInfinityProgress()
                /**
                 * A timeout gets the generic refresh-failure toast. Only a response body
                 * containing "User does not exist" triggers the sign-out path.
                 */
                if (it is TimeoutError) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_refresh_home_fail), Toast.LENGTH_SHORT).show()
                } else if (it.networkResponse != null && it.networkResponse.data.isNotEmpty()
                    && String(it.networkResponse.data).contains("User does not exist")) {
                    // The server no longer knows this user: wipe local data and go back to login
                    (mainActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
                    // userId must be read before editor.clear() below removes "id"; signOut and
                    // the account delete both use it.
                    mainActivity.getSharedPreferences(mainActivity.packageName, Context.MODE_PRIVATE).also {preference ->
                        val userId = (preference.getString("id", "").toString())
                        // Group, device, schedule and hub rows are removed by mainHdx; only the
                        // account row is matched by user id.
                        sqLiteDatabase.delete("lightsGroup", "hdx = " + mainHdx, null)
                        sqLiteDatabase.delete("device", "hdx = " + mainHdx, null)
                        sqLiteDatabase.delete("schedule", "hdx = " + mainHdx, null)
                        sqLiteDatabase.delete("hub", "hdx = " + mainHdx, null)
                        sqLiteDatabase.delete("account", "id = ?", arrayOf(userId))
                        RecipeApplication.cognitoUserPool.getUser(userId).signOut()
                        preference.edit().also { editor ->
                            editor.clear()
                            editor.apply()
                        }
                        // Called after the tables and preferences are cleared, so the widget
                        // refresh sees the wiped state.
                        WidgetRemoteViewsFactory.callEvent(mainActivity, "refresh")
                        // Stops Firebase from generating a messaging token again once the user is
                        // signed out.
                        FirebaseMessaging.getInstance().isAutoInitEnabled = false
                        // Runs on its own thread rather than the main thread.
                        Thread(ClearDeviceCacheRunnable).start()
                        Intent(mainActivity, LoginActivity::class.java)
                            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
                            .also { intent ->
                            mainActivity.startActivityForResult(intent, 0)
                            mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            // The fragment's activity is finished so back navigation cannot return
                            // to the signed-out home screen.
                            mainActivity.finish()
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_not_found_user), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.toast_refresh_home_fail), Toast.LENGTH_SHORT).show()
                }
            }
        ) {}.apply {
            // Same policy as the control requests: 20 s timeout and no retry.
            retryPolicy = DefaultRetryPolicy(20000, 0, 1.0f)
        }.also {
            Volley.newRequestQueue(mainActivity).add(it)
        }
    } // End refreshByServerAction

} // End MainFragmentHome class
