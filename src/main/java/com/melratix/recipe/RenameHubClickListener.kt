/*
 * Handles the confirm tap of the hub rename dialog. A blank name only shows a toast. Otherwise it
 * shows the progress indicator and hides the keyboard. Then, inside the block given to
 * RecipeApplication.refreshToken, it sends two chained POST requests through the shared Volley
 * queue: first a name-rule check, and only if that returns ResponseStatus 200, the rename of the
 * device identified by did. A successful rename is also written to the activity's local device
 * table for this hub and ddx. Every outcome of the second request ends with refreshByServer, while
 * failures of the first request clear the name field and hide the progress indicator instead.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class RenameHubClickListener(
    private val dialog: EditListActivity.RenameHubDialog,
    private val did: String,
    private val ddx: Int,
    private val name: String,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Because of trim(), a name made only of spaces counts as empty, so nothing is sent and
        // the progress indicator is never shown.
        if ((dialog.findViewById<View>(R.id.nameEdit) as EditText).text.trim().isEmpty()) {
            Toast.makeText(
                dialog.activity,
                dialog.activity.getString(R.string.toast_register_hub_name), Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        dialog.activity.showInfinityProgress()
        // The untrimmed text is sent, so any leading or trailing spaces reach both the server and
        // the local table.
        val friendlyName =
            (dialog.findViewById<View>(R.id.nameEdit) as EditText).text.toString()
        val inputMethodManager = dialog.inputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            dialog.findViewById<View>(R.id.nameEdit)
                .windowToken, 0
        )
        // Both requests are built and queued only inside this block, so nothing is sent unless
        // refreshToken runs it.
        RecipeApplication.refreshToken {
            // This object is reused as the body of the rename request, which adds wifiId to it, so
            // both requests carry the same friendlyName.
            val cityObject = JSONObject()
            cityObject.put("friendlyName", friendlyName)
            // The name is first checked against the naming rules, then the hub is renamed
            val requestURL =
                "https://api.lightcontrol.example/prod/system/alexa-naming-rule-validation"
            val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
                Method.POST, requestURL, cityObject,
                Response.Listener { response ->
                    if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                        // Only a ResponseStatus of 200 counts as passing. The dialog is closed
                        // before the rename is sent, and the progress indicator is not dismissed
                        // in this branch.
                        dialog.renameHubDialog.dismiss()
                        // The body now holds friendlyName and wifiId (set to did), which tells the
                        // rename call which hub to change.
                        cityObject.put("wifiId", did)
                        val requestURL =
                            "https://api.lightcontrol.example/prod/wifibulb/update-friendlyname"
                        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(Method.POST, requestURL, cityObject,
                            Response.Listener { response ->
                                if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                                    // This runs only when the rename call reports ResponseStatus
                                    // 200, so the local name changes only after the server
                                    // accepted it.
                                    val contentValues = ContentValues()
                                    contentValues.put("name", friendlyName)
                                    // The where clause is built by concatenation with null
                                    // selection arguments: for example, hdx 3 and ddx 7 give "hdx
                                    // = 3 AND ddx = 7".
                                    dialog.activity.sqLiteDatabase.update(
                                        "device", contentValues,
                                        "hdx = " + dialog.activity.hdx + " AND ddx = " + ddx, null
                                    )
                                    // The success text is formatted with the old name passed in
                                    // first and the new friendlyName second.
                                    Toast.makeText(
                                        dialog.activity, String.format(
                                            dialog.activity.getString(R.string.toast_add_device_hub_rename_success),
                                            name, friendlyName
                                        ), Toast.LENGTH_SHORT
                                    )
                                        .show()
                                } else {
                                    Toast.makeText(
                                        dialog.activity,
                                        dialog.activity.getString(R.string.toast_rename_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                // This is reached after both a 200 reply and any other reply, so
                                // the activity refreshes whichever way the rename went.
                                dialog.activity.refreshByServer()
                            },
                            Response.ErrorListener {
                                Toast.makeText(
                                    dialog.activity, dialog.activity.getString(
                                        R.string.toast_rename_fail
                                    ), Toast.LENGTH_SHORT
                                ).show()
                                // A network or HTTP error on the rename also ends in
                                // refreshByServer, after the same fail toast.
                                dialog.activity.refreshByServer()
                            }) {
                            // Sends the current session's access token as a bearer token, read
                            // when Volley asks for headers, together with a JSON content type.
                            @Throws(AuthFailureError::class)
                            override fun getHeaders(): Map<String, String> {
                                val headers: MutableMap<String, String> =
                                    HashMap()
                                headers["Authorization"] =
                                    "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                headers["Content-Type"] = "application/json"
                                return headers
                            }
                        }
                        // A 20 second timeout with 0 retries means a timed-out rename goes
                        // straight to the error listener and is not sent again.
                        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        // The rename is queued from inside the check's success listener, so it is
                        // only ever sent after a passing name check.
                        RecipeApplication.requestQueue.add(jsonObjectRequest)
                    } else {
                        (dialog.findViewById<View>(R.id.nameEdit) as EditText).setText("")
                        if (dialog.findViewById<View>(R.id.nameEdit).hasFocus()) {
                            dialog.findViewById<View>(R.id.nameEdit).clearFocus()
                        }
                        // Unlike the passing branch, this branch hides the progress indicator
                        // itself, because no further request follows; the dialog stays open with
                        // an empty field.
                        dialog.activity.dismissInfinityProgress()
                        if (response.has("errorMessage")) {
                            val message = response.getString("errorMessage")
                            // An errorMessage containing "Exist" shows the duplicate-name message
                            // and returns, so the second phrase check is skipped.
                            if (message.contains("Exist")) {
                                Toast.makeText(
                                    dialog.activity, dialog.activity.getString(
                                        R.string.message_error_overlap_name
                                    ), Toast.LENGTH_SHORT
                                ).show()
                                return@Listener
                            }
                        }
                        if (response.has("errorMessage")) {
                            val message = response.getString("errorMessage")
                            // Matching is by case-sensitive substring. A message with neither
                            // phrase, or no errorMessage at all, gives no toast.
                            if (message.contains("not allows")) {
                                Toast.makeText(
                                    dialog.activity, dialog.activity.getString(
                                        R.string.message_error_not_available_name
                                    ), Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                },
                Response.ErrorListener {
                    (dialog.findViewById<View>(R.id.nameEdit) as EditText).text = null
                    // A failed check request clears the name field and hides the progress
                    // indicator, leaving the dialog open for another try.
                    dialog.activity.dismissInfinityProgress()
                    Toast.makeText(
                        dialog.activity, dialog.activity.getString(R.string.toast_rename_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }) {
                // The check request sends the same bearer token and JSON content type as the
                // rename request.
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val headers: MutableMap<String, String> =
                        HashMap()
                    headers["Authorization"] =
                        "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }
            // Same policy as the rename: 20 seconds, no retry, so one timeout goes directly to the
            // error listener.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // Only the check request is queued here; the rename is queued later from its success
            // listener.
            RecipeApplication.requestQueue.add(jsonObjectRequest)
        }
    }

}
