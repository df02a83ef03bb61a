/*
 * Fetches the user's device list from the backend each time this no-argument function is invoked.
 * The request and its success listener both receive this object. On failure, the error listener
 * clears the factory's in-flight flag, then either dismisses the progress indicator or, when the
 * server reports an unknown user, signs out and resets local state.
 */
package com.melratix.recipe.widget

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.DefaultRetryPolicy
import com.melratix.recipe.R
import com.melratix.recipe.application.RecipeApplication

/**
 * Implementing () -> Unit lets this object be passed as a plain callback. afterFunction and
 * gidOrDid are internal, so the request and listener that receive this instance can read them.
 */
internal class RefreshByServerLambda(
    private val companion: WidgetRemoteViewsFactory.Companion,
    internal val afterFunction: String,
    internal val gidOrDid: String,
    private val preferences: SharedPreferences
    ): () -> Unit {
    override fun invoke() {

        // request devices from server
        val deviceIdsRequest = DeviceStringRequest(this,
            Request.Method.GET,
            "https://api.backend.example/prod/users/devices",
            DeviceResponseListener(this), // Listener
            Response.ErrorListener { error ->

                WidgetRemoteViewsFactory.getServerWhile = false

                // The flag is reset before branching, so every failure path leaves it false. A
                // timeout only dismisses progress, and its body is not inspected.
                if (error is TimeoutError) companion.dismissProgress()
                else if ((error.networkResponse != null)
                    && (error.networkResponse.data.isNotEmpty())
                ) {
                    // extract error message from network error
                    val errorMessage = String(error.networkResponse.data, Charsets.UTF_8)

                    // Logout happens only when a non-empty error body contains this phrase. Any
                    // other body, an empty body or a missing response falls through to dismissing
                    // progress.
                    if (errorMessage.contains("User does not exist")) {

                        // log out from application
                        val notificationManager =
                            companion.context.getSystemService(
                                Context.NOTIFICATION_SERVICE)
                                    as NotificationManager
                        notificationManager.cancelAll()
                        // The id must be read before clear() below wipes the preferences, because
                        // the sign-out needs it.
                        val userId = preferences.getString("id", "").toString()
                        RecipeApplication.cognitoUserPool.getUser(userId)
                            .signOut()
                        val editor = preferences.edit()
                        editor.clear()
                        editor.apply()

                        // refresh with empty ids
                        companion.refreshByServer("", "")

                        // send message to end user that he is not found
                        Toast.makeText(companion.context,
                            companion.context.getString(R.string.toast_not_found_user),
                            Toast.LENGTH_SHORT).show()

                    }
                    else {

                        // general errors
                        companion.dismissProgress()

                    }

                } // general errors
                else companion.dismissProgress()
            }
        )
        // The 20-second timeout with zero retries means a single attempt, so the backoff
        // multiplier never applies.
        deviceIdsRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        RecipeApplication.requestQueue.add(deviceIdsRequest)

    }
}
