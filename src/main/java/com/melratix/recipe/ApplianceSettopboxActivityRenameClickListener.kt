/*
 * Handles the confirm click of the appliance rename dialog in two network steps. A blank name gets
 * a toast. Otherwise the code shows the activity's progress indicator, hides the keyboard and,
 * inside the RecipeApplication.refreshToken callback, posts the name to a naming-rule validation
 * endpoint. Only a validation ResponseStatus of 200 closes the dialog and sends a second POST that
 * saves the name on the server. That request's success also renames the local device row, and
 * every outcome of it ends in activity.refreshByServer().
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

/**
 * dialog supplies the name field, the keyboard manager and the owning activity; hostContext is
 * used for most toasts and string lookups.
 */
internal class ApplianceSettopboxActivityRenameClickListener(private val dialog: ApplianceSettopboxActivity.RenameDialog, val hostContext: Context) : View.OnClickListener {

    override fun onClick(view: View) {
        val text = dialog.findViewById<EditText>(R.id.nameEdit).text
        // trim() makes a name of only spaces, such as "   ", count as empty, so no request is
        // sent.
        if (text.trim().isEmpty()) {
            Toast.makeText(hostContext, hostContext.getString(R.string.toast_register_appliance_name), Toast.LENGTH_SHORT).show()

        } else {
            dialog.activity.showInfinityProgress()
            // Copying the text to a String fixes the name that is sent and stored, even if the
            // field is edited or cleared while the requests are pending.
            val friendlyName = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
            dialog.inputMethodManager
                    .hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            // Both requests are built and queued only inside this callback, never directly from
            // the click.
            RecipeApplication.refreshToken {

                // One params object serves both requests: validation sends only friendlyName, and
                // irDevId is added to the same object before the update.
                val params = JSONObject()
                params.put("friendlyName", friendlyName)
                val getNamingRuleValidationJsonObjectRequest = NamingRuleRequest(
                        params,
                        Request.Method.POST,
                        "https://api.vendor.example/prod/system/alexa-naming-rule-validation",
                        params,
                        Response.Listener { response ->
                            if (!response.has("ResponseStatus") || response.getInt("ResponseStatus") != 200) {
                                // A response without ResponseStatus, or with any value other than
                                // 200, counts as a rejected name: the field is cleared, focus is
                                // dropped and the progress indicator is removed.
                                dialog.findViewById<EditText>(R.id.nameEdit).setText("")
                                if (dialog.findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                                    dialog.findViewById<EditText>(R.id.nameEdit).clearFocus()
                                }
                                dialog.activity.dismissInfinityProgress()
                                // errorMessage is matched by substring. A message containing
                                // "Exist" shows the duplicate-name toast and returns early, and a
                                // message matching neither check shows no toast at all.
                                if (response.has("errorMessage") && response.getString("errorMessage").contains("Exist")) {
                                    Toast.makeText(hostContext, hostContext.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                                    return@Listener
                                }
                                if (response.has("errorMessage") && response.getString("errorMessage").contains("not allows")) {
                                    Toast.makeText(hostContext, hostContext.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                                }

                            } else {

                                // The dialog closes as soon as validation passes, so a failure of
                                // the update request is reported only by a toast.
                                dialog.renameDialog.dismiss()
                                params.put("irDevId", dialog.activity.deviceModel.did)
                                // An anonymous subclass is used only to add the bearer and
                                // content-type headers to this request.
                                val putJsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, "https://api.vendor.example/prod/irdev/update-friendlyname", params,
                                        Response.Listener { responsIn ->
                                            if (responsIn.has("ResponseStatus") && responsIn.getInt("ResponseStatus") == 200) {
                                                // The local row is renamed only after the server
                                                // reports 200 for the update.
                                                val updateValues = ContentValues()
                                                updateValues.put("name", friendlyName)
                                                // The row is selected by the activity's hdx and ddx
                                                // values concatenated into the where clause, with no
                                                // selection arguments.
                                                dialog.activity.sqLiteDatabase.update("device", updateValues, "hdx = " + dialog.activity.hdx + " AND ddx = " + dialog.activity.ddx, null)
                                                // The message is filled with deviceModel.name, the
                                                // name before the change, first and the new
                                                // friendlyName second.
                                                Toast.makeText(hostContext,
                                                        java.lang.String.format(hostContext.getString(R.string.toast_add_device_appliance_rename_success),
                                                                dialog.activity.deviceModel.name,
                                                                friendlyName),
                                                        Toast.LENGTH_SHORT).show()
                                            } else {
                                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                            }
                                            // This reload runs whatever ResponseStatus the update
                                            // returns; the error listener below also runs it.
                                            dialog.activity.refreshByServer()
                                        },
                                        Response.ErrorListener {
                                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                            dialog.activity.refreshByServer()
                                        }) {
                                    // The headers are built when the request is sent, so they read
                                    // the session's access token at that moment.
                                    override fun getHeaders(): Map<String, String> {
                                        val headers = HashMap<String, String>()
                                        val cognitoUserSession = RecipeApplication.cognitoUserSession
                                        val accessToken = cognitoUserSession.accessToken
                                        headers["Authorization"] = "Bearer " + accessToken.jwtToken
                                        headers["Content-Type"] = "application/json"
                                        return headers
                                    }
                                }
                                // A 20000 ms timeout with 0 retries means each request is sent
                                // once and fails after 20 s without a reply.
                                val socketTimeout = 20000
                                val policy = DefaultRetryPolicy(socketTimeout,
                                        0,
                                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                                putJsonObjectRequest.retryPolicy = policy
                                RecipeApplication.requestQueue.add(putJsonObjectRequest)
                            }
                        },
                        Response.ErrorListener { error ->
                            dialog.findViewById<EditText>(R.id.nameEdit).setText(null)
                            // After a network error the field is emptied and the progress
                            // indicator removed, while the dialog stays open for another try.
                            dialog.activity.dismissInfinityProgress()
                            Toast.makeText(hostContext, hostContext.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                        }
                )

                // Validation uses the same single-attempt, 20 s policy as the update request.
                val socketTimeout = 20000
                val policy = DefaultRetryPolicy(socketTimeout,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                getNamingRuleValidationJsonObjectRequest.retryPolicy = policy
                // The request goes to the app's one request queue.
                RecipeApplication.requestQueue.add(getNamingRuleValidationJsonObjectRequest)

            }
        }
    }
}
