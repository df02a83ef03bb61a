/*
 * Handles the confirm click of the rename dialog for a vacuum appliance with two chained POST
 * requests. The typed name is first checked by a naming-rule validation call. Only when that
 * answer's body reports ResponseStatus 200 is the same JSON body, now with the device id added,
 * sent to the friendly-name update call. Both requests carry the session's access token as a
 * bearer header, time out after 20 s and are never retried. A successful update also writes the
 * name into the local device table, and every update outcome ends in the activity's
 * refreshByServer.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class ApplianceVacuumActivityRenameDialogClickListener(private val dialog: ApplianceVacuumActivity.RenameDialog, private val context : Context) : View.OnClickListener {
    override fun onClick(v : View?) {
        val nameEdit = dialog.findViewById<EditText>(R.id.nameEdit)
        val editable = nameEdit.text
        // A blank or whitespace-only name, e.g. "   ", is rejected with a toast before any
        // progress shows or any request goes out. A name with surrounding spaces passes and is
        // sent untrimmed.
        if (editable.trim().isEmpty()) {
            Toast.makeText(context, context.getString(R.string.toast_register_appliance_name), Toast.LENGTH_SHORT).show()
            return
        }
        dialog.activity.showInfinityProgress()
        val name = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
        val inputMethodManager = dialog.inputMethodManager
        val view = dialog.findViewById<EditText>(R.id.nameEdit)
        // Closes the soft keyboard opened for the name field before the network round trip starts.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        // Both requests are built and queued inside the block handed to refreshToken. getHeaders
        // reads the access token when Volley sends each request, not when it is built.
        RecipeApplication.refreshToken({
            val data = JSONObject()
            data.put("friendlyName", name)
            val friendlyNameValidationRequest = object : JsonObjectRequest(Request.Method.POST, "https://api.appliance-hub.example/prod/system/alexa-naming-rule-validation", data,
                    {
                        // Success is judged by the ResponseStatus field in the JSON body, not by
                        // the HTTP status. A body without that field counts as a rejection.
                        if (it.has("ResponseStatus") && it.getInt("ResponseStatus") == 200) {
                            dialog.renameDialog.dismiss()
                            // The validation body object is reused, so the update request sends
                            // both friendlyName and irDevId.
                            data.put("irDevId", dialog.activity.deviceModel.did)
                            val request = object : JsonObjectRequest(Request.Method.POST, "https://api.appliance-hub.example/prod/irdev/update-friendlyname", data,
                                    { response: JSONObject ->
                                        if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                                            val contentValues = ContentValues()
                                            contentValues.put("name", name)
                                            // Only the row whose hdx and ddx match the activity's
                                            // values gets the new name. Those values are written
                                            // into the where text, and whereArgs is null.
                                            dialog.activity.sqLiteDatabase.update("device", contentValues, "hdx = " + dialog.activity.hdx + " AND ddx = " + dialog.activity.ddx, null)
                                            // The success text is formatted with deviceModel.name
                                            // first and the new name second.
                                            val message = String.format(context.getString(R.string.toast_add_device_appliance_rename_success), dialog.activity.deviceModel.name, name)
                                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                        } else {
                                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                        }
                                        // Runs after both a successful and a rejected update; the
                                        // network-error branch below does the same.
                                        dialog.activity.refreshByServer()
                                    }, {
                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                dialog.activity.refreshByServer()
                            }) {
                                override fun getHeaders(): MutableMap<String, String> {
                                    val header = HashMap<String, String>()
                                    header["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                    header["Content-Type"] = "application/json"
                                    return header
                                }
                            }
                            // 20 000 ms timeout and zero retries, so a failed send reaches the
                            // error listener after one attempt.
                            request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                            RecipeApplication.requestQueue.add(request)
                        } else {
                            // A rejected name clears the field and drops its focus. The dialog is
                            // not dismissed on this path, so another name can be typed.
                            dialog.findViewById<EditText>(R.id.nameEdit).setText("")
                            val nameEdit = dialog.findViewById<EditText>(R.id.nameEdit)
                            if (nameEdit.hasFocus()) {
                                val focusedEdit = dialog.findViewById<EditText>(R.id.nameEdit)
                                focusedEdit.clearFocus()
                            }
                            dialog.activity.dismissInfinityProgress()
                            // Only errorMessage texts containing "Exist" or "not allows" get a
                            // toast. Any other rejection ends silently once the progress is
                            // dismissed.
                            if (it.has("errorMessage") && it.getString("errorMessage").contains("Exist")) {
                                Toast.makeText(context, context.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                            } else if (it.has("errorMessage") && it.getString("errorMessage").contains("not allows")) {
                                Toast.makeText(context, context.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, {
                // Network failure of the validation call: the field is cleared, the dialog stays
                // open and no update is attempted.
                dialog.findViewById<EditText>(R.id.nameEdit).setText(null)
                dialog.activity.dismissInfinityProgress()
                Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
            }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }
            friendlyNameValidationRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(friendlyNameValidationRequest)
        })
    }

}
