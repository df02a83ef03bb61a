/*
 * Handles the rename button in the appliance rename dialog. A blank name is rejected with a toast;
 * otherwise, inside the refreshToken callback, the name is posted to a validation endpoint. Only
 * when that reply has ResponseStatus 200 does the dialog close and a second request post the name
 * with the device id. A successful rename updates the local device row, and every outcome of that
 * second request ends in refreshByServer. A rejected name or a validation error clears the field,
 * hides the progress indicator and shows a message.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class RenameClickListener(
    private val dialog: ApplianceAcActivity.RenameDialog,
    private val context: Context
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Whitespace-only input counts as empty, but the name sent later is the untrimmed text, so
        // leading or trailing spaces reach the server.
        if (dialog.findViewById<EditText>(R.id.nameEdit).text.trim().isEmpty()) {
            Toast.makeText(
                context,
                context.getString(R.string.toast_register_appliance_name),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            // Validation failures and errors dismiss this indicator below; the rename path does
            // not dismiss it here and calls refreshByServer instead.
            dialog.activity.showInfinityProgress()

            // Captured before the asynchronous calls, so later edits to the field don't change
            // what is sent or stored.
            val friendlyName =
                dialog.findViewById<EditText>(R.id.nameEdit).text.toString()

            dialog.inputMethodManager.hideSoftInputFromWindow(
                dialog.findViewById<EditText>(R.id.nameEdit).windowToken,
                0
            )

            // Both requests are built inside the callback given to refreshToken.
            RecipeApplication.refreshToken {
                val json = JSONObject()
                // irDevId is added to this same object only after validation succeeds, just before
                // the rename request is built.
                json.put("friendlyName", friendlyName)

                // The name is first validated against the naming rules, then the rename is sent
                val validationRequest = RenameJsonRequest(
                    json,
                    Request.Method.POST,
                    "https://api.appliance-service.example/prod/system/alexa-naming-rule-validation",
                    json,
                    Response.Listener { response ->
                        if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {

                            // The dialog closes only after the name passes validation; on
                            // rejection it stays open for another try.
                            dialog.renameDialog.dismiss()

                            json.put(
                                "irDevId",
                                dialog.activity.deviceModel.did
                            )

                            // An anonymous subclass is used only to attach the bearer and JSON
                            // content-type headers.
                            val renameRequest = object : JsonObjectRequest(
                                Method.POST,
                                "https://api.appliance-service.example/prod/irdev/update-friendlyname",
                                json,
                                com.android.volley.Response.Listener { response ->
                                    if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                                        // The local row, keyed by the activity's hdx and ddx,
                                        // changes only when the server reports 200.
                                        val values = ContentValues()
                                        values.put("name", friendlyName)
                                        dialog.activity.sqLiteDatabase!!.update(
                                            "device",
                                            values,
                                            "hdx = ${dialog.activity.hdx} AND ddx = ${dialog.activity.ddx}",
                                            null
                                        )

                                        // deviceModel.name still holds the old name here, so the
                                        // toast shows both the old and the new name.
                                        Toast.makeText(
                                            context,
                                            String.format(
                                                context.getString(R.string.toast_add_device_appliance_rename_success),
                                                dialog.activity.deviceModel.name, friendlyName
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

                                    // Runs on success and failure alike, so the screen resyncs
                                    // with the server either way.
                                    dialog.activity.refreshByServer()
                                },
                                com.android.volley.Response.ErrorListener {
                                    Toast.makeText(
                                        dialog.activity,
                                        dialog.activity.getString(R.string.toast_rename_fail),
                                        Toast.LENGTH_SHORT
                                    ).show()

                                    dialog.activity.refreshByServer()
                                }) {
                                @Throws(AuthFailureError::class)
                                override fun getHeaders(): Map<String, String> {
                                    val headers: MutableMap<String, String> =
                                        HashMap()

                                    headers["Authorization"] =
                                        "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                                    headers["Content-Type"] = "application/json"

                                    return headers
                                }
                            }

                            // A 20000 ms timeout (5000 * 4) with 0 retries, so a POST that times
                            // out is not sent again.
                            renameRequest.retryPolicy = DefaultRetryPolicy(
                                5000 * 4,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                            )

                            RecipeApplication.requestQueue
                                .add(renameRequest)
                        } else {
                            // Clears the rejected name and its focus so the user starts over.
                            dialog.findViewById<EditText>(R.id.nameEdit)
                                .setText("")
                            if (dialog.findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                                dialog.findViewById<EditText>(R.id.nameEdit)
                                    .clearFocus()
                            }

                            dialog.activity.dismissInfinityProgress()

                            // The message is chosen by substring: text containing Exist gives the
                            // duplicate-name toast and text containing not allows gives the
                            // unavailable-name toast. Any other or missing message shows no toast.
                            if (response.has("errorMessage") && response.getString("errorMessage").contains(
                                    "Exist"
                                )
                            ) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.message_error_overlap_name),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else if (response.has("errorMessage") && response.getString("errorMessage").contains(
                                    "not allows"
                                )
                            ) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.message_error_not_available_name),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    },
                    Response.ErrorListener {
                        // On a validation network or parse error, the field is cleared but the
                        // dialog stays open.
                        dialog.findViewById<EditText>(R.id.nameEdit).text =
                            null

                        dialog.activity.dismissInfinityProgress()

                        Toast.makeText(
                            context,
                            context.getString(R.string.toast_rename_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                    })

                // The same 20-second, no-retry policy as the rename request.
                validationRequest.retryPolicy = DefaultRetryPolicy(
                    5000 * 4,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )

                RecipeApplication.requestQueue.add(validationRequest)
            }
        }
    }

}
