/*
 * Renames the humidifier appliance in two server calls after the user submits the rename dialog. A
 * blank name only shows a toast. Otherwise the spinner shows and the keyboard hides. After a token
 * refresh, the name is POSTed to a naming-rule validation endpoint. A ResponseStatus of 200 closes
 * the dialog and POSTs the name with the device id to the friendly-name update endpoint. A
 * rejected name clears the field, hides the spinner and shows a toast when the error message is
 * recognized.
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

class ApplianceHumidActivityRenameDialogClickListener(private val dialog: ApplianceHumidActivity.RenameDialog,
                                private val context: Context?): View.OnClickListener {

    override fun onClick(v: View?) {
        val applianceNameEd: EditText = dialog.findViewById(R.id.nameEdit)
        val applianceNameText = applianceNameEd.text

        // trim makes a name of only spaces, such as "   ", count as empty. The untrimmed text is
        // what is sent later.
        if (applianceNameText.trim().isEmpty()) {
            Toast.makeText(context, context?.getString(R.string.toast_register_appliance_name),
                Toast.LENGTH_SHORT)
                .show()
            return
        }

        dialog.activity.showInfinityProgress()

        val nameEdit: EditText = dialog.findViewById(R.id.nameEdit)

        // The text is captured now as a String, so edits made while the token refresh runs do not
        // change what is sent.
        val friendlyName = nameEdit.text.toString()
        dialog.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)

        // Both POSTs run only after refreshToken invokes this callback.
        RecipeApplication.refreshToken {
            val nameCheckJsonObject = JSONObject()
            nameCheckJsonObject.put("friendlyName", friendlyName)
            val nameCheckUrl = "https://api.vendor.example/prod/system/alexa-naming-rule-validation"
            val nameCheckRequest = RenameValidationJsonRequest(this, Request.Method.POST, nameCheckUrl, nameCheckJsonObject,
                Response.Listener { namingResult ->

                    if (namingResult.has("ResponseStatus") && namingResult.getInt("ResponseStatus") == 200) {
                        // This branch runs only when ResponseStatus is present and equal to 200.
                        // The dialog closes while the spinner stays on for the update call.
                        dialog.renameDialog.dismiss()

                        // The validated body is reused for the update request
                        val postJsonObject = nameCheckJsonObject
                        // postJsonObject is the same object as nameCheckJsonObject, so the update
                        // body becomes {friendlyName, irDevId}.
                        postJsonObject.put("irDevId", dialog.activity.deviceModel.did)

                        val postUrl = "https://api.vendor.example/prod/irdev/update-friendlyname"
                        val postRequest = object: JsonObjectRequest(Request.Method.POST, postUrl, postJsonObject,
                            Response.Listener { response ->

                                if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                                    // The local row takes the new name only when the update also
                                    // reports 200. refreshByServer below reloads from the server
                                    // in either case.
                                    val values = ContentValues()
                                    values.put("name", friendlyName)
                                    dialog.activity.sqLiteDatabase.update("device", values, "hdx = " + dialog.activity.hdx + " AND ddx = " + dialog.activity.ddx, null)
                                    // The toast formats the old name from deviceModel together
                                    // with the new name, and context!! throws if the listener was
                                    // built with a null context.
                                    Toast.makeText(context,
                                        String.format(context!!.getString(R.string.toast_add_device_appliance_rename_success), dialog.activity.deviceModel.name, friendlyName),
                                        Toast.LENGTH_SHORT).show()

                                } else {
                                    Toast.makeText(dialog.activity,
                                        dialog.activity.getString(R.string.toast_rename_fail),
                                        Toast.LENGTH_SHORT).show()
                                }

                                dialog.activity.refreshByServer()

                            }, Response.ErrorListener {
                                // A failed update POST toasts and refreshes; the local row keeps
                                // its old name.
                                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                dialog.activity.refreshByServer()
                            }) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headerMap: HashMap<String, String> = HashMap()
                                headerMap.put("Authorization", "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken)
                                headerMap.put("Content-Type", "application/json")
                                return headerMap
                            }
                        }
                        postRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                        RecipeApplication.requestQueue.add(postRequest)

                    } else {
                        // The rejected name is cleared from the field and its focus dropped,
                        // leaving the dialog open.
                        dialog.findViewById<EditText>(R.id.nameEdit).setText("")
                        if (dialog.findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                            dialog.findViewById<EditText>(R.id.nameEdit).clearFocus()
                        }

                        dialog.activity.dismissInfinityProgress()

                        // A message containing "Exist" maps to the duplicate-name toast, and one
                        // containing "not allows" maps to the unavailable-name toast. Any other
                        // rejection ends with no toast, only the cleared field and hidden spinner.
                        if (namingResult.has("errorMessage") && namingResult.getString("errorMessage").contains("Exist")) {
                            Toast.makeText(context, context?.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                            return@Listener
                        } else if (namingResult.has("errorMessage") && namingResult.getString("errorMessage").contains("not allows")) {
                            Toast.makeText(context, context?.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                            return@Listener
                        }

                    }

                },
                Response.ErrorListener {
                    // A network failure during validation clears the field, hides the spinner and
                    // shows the rename-failed toast; the dialog stays open.
                    applianceNameEd.setText(null)

                    dialog.activity.dismissInfinityProgress()
                    Toast.makeText(context, context?.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT)
                        .show()
                })
            // The validation POST gets one attempt with a 20000 ms timeout, the same policy the
            // update POST uses.
            nameCheckRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(nameCheckRequest)
        }
    }

}
