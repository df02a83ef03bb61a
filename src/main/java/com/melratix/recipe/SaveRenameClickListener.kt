/*
 * Handles the rename dialog's save button. A blank name is rejected. Otherwise, after a token
 * refresh, the server validates the name, and if it passes a second request renames the activity's
 * device. On success the local device row is updated and a toast shown, and every rename outcome
 * ends in refreshByServer. This listener dismisses the progress indicator only when validation
 * fails; on the rename path it leaves it up.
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

class SaveRenameClickListener(
        private val dialog: ApplianceTvActivity.RenameDialog,
        private val dialogContext: Context
) : View.OnClickListener {

    /**
     * nameText is the field's live text. It is trimmed only for the emptiness check, so a name
     * such as "  Den " passes and is sent untrimmed.
     */
    override fun onClick(v: View?) {
        val nameText = dialog.findViewById<EditText>(R.id.nameEdit).text

        // No Name
        if (nameText.trim().isEmpty()) {
            // For a blank or whitespace-only name such as "   ", only this toast appears: no
            // progress indicator, no request, and the dialog stays open.
            Toast.makeText(
                    dialogContext,
                    dialogContext.getString(R.string.toast_register_appliance_name),
                    Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Shown before the token refresh so it covers the whole network sequence; only the
        // validation-failure branches below dismiss it.
        dialog.activity.showInfinityProgress()
        // The name is captured now because the asynchronous callbacks later clear the field, while
        // the success path still needs the submitted value.
        val friendlyName = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
        dialog.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)

        // Neither request is built or queued until refreshToken invokes this callback.
        RecipeApplication.refreshToken {
            // Naming Rule Validation
            val namingRuleValidationJsonBody = JSONObject()
            namingRuleValidationJsonBody.put("friendlyName", friendlyName)
            val namingRuleRequest = NamingRuleRequest(
                    namingRuleValidationJsonBody,
                    Request.Method.POST,
                    "https://api.service-host.example/prod/system/alexa-naming-rule-validation",
                    namingRuleValidationJsonBody,
                    Response.Listener {
                        // Validation passes only when the JSON body itself carries ResponseStatus
                        // 200. An HTTP success whose ResponseStatus is missing or different goes
                        // to the failure branch.
                        if (it.has("ResponseStatus") && it.getInt("ResponseStatus") == 200) {
                            dialog.renameDialog.dismiss()
                            // The validated body object is reused and extended, so the rename
                            // request sends friendlyName plus irDevId, which is set to the device
                            // model's did.
                            namingRuleValidationJsonBody.put("irDevId", dialog.activity.deviceModel.did)

                            // An anonymous subclass is used so the rename request can attach the
                            // bearer token and JSON content type.
                            val renameRequest = object : JsonObjectRequest(
                                    Request.Method.POST,
                                    "https://api.service-host.example/prod/irdev/update-friendlyname",
                                    namingRuleValidationJsonBody,
                                    Response.Listener {
                                        if (it.has("ResponseStatus") && it.getInt("ResponseStatus") == 200) {
                                            val contentValues = ContentValues().apply {
                                                put("name", friendlyName)
                                            }
                                            // Only the name column changes, in the row whose hdx
                                            // and ddx match the activity's current values.
                                            dialog.activity.sqLiteDatabase.update(
                                                    "device",
                                                    contentValues,
                                                    "hdx = ${dialog.activity.hdx} AND ddx = ${dialog.activity.ddx}",
                                                    null
                                            )
                                            // This listener has not changed deviceModel.name, so
                                            // the toast pairs the old and new names, for example
                                            // "TV" and "Den TV".
                                            Toast.makeText(
                                                    dialogContext,
                                                    String.format(
                                                            dialogContext.getString(R.string.toast_add_device_appliance_rename_success),
                                                            dialog.activity.deviceModel.name,
                                                            friendlyName
                                                    ),
                                                    Toast.LENGTH_SHORT
                                            ).show()
                                        } else {
                                            Toast.makeText(
                                                    dialog.activity,
                                                    dialog.activity.getString(R.string.toast_rename_fail),
                                                    Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                        // This runs after both success and a ResponseStatus
                                        // failure, and the error listener calls it too, so every
                                        // rename outcome reloads from the server.
                                        dialog.activity.refreshByServer()
                                    },
                                    Response.ErrorListener {
                                        Toast.makeText(
                                                dialog.activity,
                                                dialog.activity.getString(R.string.toast_rename_fail),
                                                Toast.LENGTH_SHORT
                                        ).show()
                                        dialog.activity.refreshByServer()
                                    }) {
                                // The headers are rebuilt each time the request is sent, so the
                                // access token is read at that moment.
                                override fun getHeaders(): MutableMap<String, String> {
                                    val headers = HashMap<String, String>()
                                    headers["Authorization"] = "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                                    headers["Content-Type"] = "application/json"
                                    return headers
                                }
                            }
                            // The timeout is 20 s with zero retries, so a rename POST that times
                            // out is not sent again.
                            renameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                            RecipeApplication.requestQueue.add(renameRequest)
                        } else {
                            // The rejected name is cleared and focus dropped; in this branch the
                            // dialog stays open for another attempt.
                            dialog.findViewById<EditText>(R.id.nameEdit).text.clear()
                            if (dialog.findViewById<EditText>(R.id.nameEdit).hasFocus())
                                dialog.findViewById<EditText>(R.id.nameEdit).clearFocus()

                            dialog.activity.dismissInfinityProgress()
                            // Server messages are matched by substring. "Exist" selects the
                            // duplicate-name toast and "not allows" the unavailable-name toast;
                            // any other message, or none, shows no toast.
                            if (it.has("errorMessage") && it.getString("errorMessage").contains("Exist")) {
                                Toast.makeText(
                                        dialogContext,
                                        dialogContext.getString(R.string.message_error_overlap_name),
                                        Toast.LENGTH_SHORT
                                ).show()
                            } else if (it.has("errorMessage") && it.getString("errorMessage").contains("not allows")) {
                                Toast.makeText(
                                        dialogContext,
                                        dialogContext.getString(R.string.message_error_not_available_name),
                                        Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    },
                    Response.ErrorListener {
                        // A network or HTTP error during validation clears the field, hides the
                        // progress indicator and shows the generic rename-failure toast. The
                        // dialog stays open.
                        dialog.findViewById<EditText>(R.id.nameEdit).setText(null)
                        dialog.activity.dismissInfinityProgress()
                        Toast.makeText(
                                dialogContext,
                                dialogContext.getString(R.string.toast_rename_fail),
                                Toast.LENGTH_SHORT
                        ).show()
                    }
            )
            // Same policy as the rename call: a 20 s timeout and no retry of the validation POST.
            namingRuleRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(namingRuleRequest)
        }

    }
}
