/*
 * Renames a device in two server steps: the new name is first posted to a naming-rule validation
 * endpoint, and only a ResponseStatus of 200 leads to a second post to the hub or node update
 * endpoint. A successful update writes the name into the local device table and shows a toast, and
 * every update outcome then calls refreshByServer. A rejected or failed validation clears the name
 * field, hides the progress indicator and may show a toast.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.EditText
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.util.HashMap

class RenameSaveNameCheck(private val save: RenameConfirmClickListener, private val friendlyName: String) : () -> Unit {
    override fun invoke() {
        val jsonObject = JSONObject()
        jsonObject.put("friendlyName", friendlyName)

        val request = object : JsonObjectRequest(
            Method.POST,
            "https://api.lighting-service.example/prod/system/alexa-naming-rule-validation",
            jsonObject,
            Response.Listener { response ->
                when {
                    // A missing ResponseStatus key counts as a rejection and falls through to the
                    // else branch.
                    response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200 -> {
                        save.dialog.renameDialog.dismiss()

                        // The id is added to the same object only after validation, so the update
                        // body carries friendlyName plus wifiId for a hub or nodeId for a light.
                        if (save.dialog.activity.hub)
                            jsonObject.put("wifiId", save.dialog.activity.deviceModel.hid)
                        else
                            jsonObject.put("nodeId", save.dialog.activity.deviceModel.did)

                        // save
                        val updateNameRequest = object : JsonObjectRequest(
                            Method.POST,
                            "https://api.lighting-service.example/prod/${if (save.dialog.activity.hub) "wifibulb/update-friendlyname" else "node/update-friendlyname"}",
                            jsonObject,
                            Response.Listener { updateNameResponse ->
                                if (updateNameResponse.has("ResponseStatus") && updateNameResponse.getInt("ResponseStatus") == 200) {
                                    val contentValues = ContentValues()
                                    contentValues.put("name", friendlyName)
                                    // Updates only the device row matching the activity's hdx and
                                    // ddx; the toasts below pass deviceModel.name first and
                                    // friendlyName second into their format strings.
                                    save.dialog.activity.sqLiteDatabase.update("device", contentValues, "hdx = ${save.dialog.activity.hdx} AND ddx = ${save.dialog.activity.ddx}", null)

                                    if(save.dialog.activity.hub)
                                        Toast.makeText(save.dialog.activity, String.format(save.dialog.activity.getString(R.string.toast_add_device_hub_rename_success), save.dialog.activity.deviceModel.name, friendlyName), Toast.LENGTH_SHORT).show()

                                    else
                                        Toast.makeText(save.dialog.activity, String.format(save.dialog.activity.getString(R.string.toast_add_device_light_rename_success), save.dialog.activity.deviceModel.name, friendlyName), Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(save.dialog.activity, save.dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                }

                                // Runs after both a 200 and a non-200 update status, and the error
                                // listener does the same, so the screen reloads whatever the
                                // outcome.
                                save.dialog.activity.refreshByServer()
                            },
                            Response.ErrorListener {
                                Toast.makeText(save.dialog.activity, save.dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                save.dialog.activity.refreshByServer()
                            }
                        ) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers: MutableMap<String, String> = HashMap()

                                // The token is read each time headers are built, so each request
                                // carries the session token current when it is sent.
                                headers.put(
                                    "Authorization",
                                    "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                                )
                                headers.put("Content-Type", "application/json")

                                return headers
                            }
                        }

                        // A 20-second timeout with 0 retries means a single attempt; a timeout
                        // goes to the error listener.
                        updateNameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

                        RecipeApplication.requestQueue.add(updateNameRequest)

                    } else -> {
                        // On rejection, the typed name is cleared and focus is dropped so the user
                        // starts over.
                        save.dialog.findViewById<EditText>(R.id.nameEdit).setText("")

                        if (save.dialog.findViewById<EditText>(R.id.nameEdit).hasFocus())
                            save.dialog.findViewById<EditText>(R.id.nameEdit).clearFocus()

                        save.dialog.activity.dismissInfinityProgress()

                        when {
                            // Only messages containing "Exist" or "not allows" (case-sensitive)
                            // produce a toast; any other rejection just clears the field without a
                            // message.
                            response.has("errorMessage") && response.getString("errorMessage").contains("Exist") -> Toast.makeText(
                                save.dialog.activity,
                                save.dialog.activity.getString(R.string.message_error_overlap_name),
                                Toast.LENGTH_SHORT
                            ).show()

                            response.has("errorMessage") && response.getString("errorMessage").contains("not allows") -> Toast.makeText(
                                save.dialog.activity,
                                save.dialog.activity.getString(R.string.message_error_not_available_name),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            },
            Response.ErrorListener {
                // A network or parse failure of the validation call: unlike the rejection branch,
                // focus is left as it is and a generic failure toast is shown.
                save.dialog.findViewById<EditText>(R.id.nameEdit).setText(null)
                save.dialog.activity.dismissInfinityProgress()
                Toast.makeText(save.dialog.activity, save.dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()

                headers.put(
                    "Authorization",
                    "Bearer ${RecipeApplication.cognitoUserSession.accessToken.jwtToken}"
                )
                headers.put("Content-Type", "application/json")
                return headers
            }
        }

        // This uses the same single-attempt policy as the update request; adding the request to
        // the shared queue starts the asynchronous call, and every later step happens in the
        // listeners above.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        RecipeApplication.requestQueue.add(request)
    }
}
