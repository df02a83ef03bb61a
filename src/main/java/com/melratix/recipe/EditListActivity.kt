package com.melratix.recipe

import android.content.ContentValues
import android.widget.BaseAdapter
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.model.DeviceModel
import com.melratix.recipe.model.LightsGroupModel
import org.json.JSONObject

class EditListActivity {
    internal class EditListAdapter(val editListActivity: EditListActivity) : BaseAdapter(){
        internal var lightsGroupModel: MutableList<LightsGroupModel> = mutableListOf()
        internal var deviceModel: MutableList<DeviceModel> = mutableListOf()


        inner class RenameDialog {
            // Renames a device (quest 0) or a lights group (quest 1). The name is validated first,
            // and the rename request is sent only after validation answers with ResponseStatus
            // 200. Any other quest value closes the dialog without sending anything.
            private fun renameAction(friendlyName: String, quest: Int) {

                val jsonBody = JSONObject().apply {
                    put("friendlyName", friendlyName)
                }
                // The name is checked against the naming rules before it is sent to the update endpoint
                val validateUrl = "https://api.merlotlaboratories.com/prod/system/alexa-naming-rule-validation"
                val settingsUpdateRequest = object : JsonObjectRequest(
                    Method.POST,
                    validateUrl,
                    jsonBody,
                    Response.Listener { response ->
                        if (!response.has("ResponseStatus") || response.getInt("ResponseStatus") != 200) {
                            nameEdit.setText("")
                            if (nameEdit.hasFocus()) {
                                nameEdit.clearFocus()
                            }
                            editListActivity.dismissInfinityProgress()
                            // The rejection reason is matched by substring. "Exist" means the name
                            // is a duplicate, and "not allows" means the name is not permitted.
                            // Any other message gets no toast.
                            if(response.has("errorMessage") && response.getString("errorMessage").contains("Exist")){
                                Toast.makeText(context, context.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show();
                                return@Listener
                            }
                            if(response.has("errorMessage") && response.getString("errorMessage").contains("not allows")){
                                Toast.makeText(context, context.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show();
                            }
                            return@Listener
                        }

                        // The dialog closes only once the name has passed validation.
                        renameDialog.dismiss()
                        if (quest == 0) {
                            // This reuses the body that already holds friendlyName, so the update
                            // request carries both fields. The validation request was queued
                            // earlier with the same body.
                            jsonBody.put("nodeId", deviceModel[position].did)
                            val updateFriendlyNameRequest = object : JsonObjectRequest(
                                Method.POST,
                                "https://api.merlotlaboratories.com/prod/node/update-friendlyname",
                                jsonBody,
                                Response.Listener { updateResponse ->
                                    if (!updateResponse.has("ResponseStatus") || updateResponse.getInt("ResponseStatus") != 200) {
                                        Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                        // A failed rename still refreshes, so the list shows the
                                        // server's state.
                                        editListActivity.refreshByServer()
                                        return@Listener
                                    }

                                    val updateResult = ContentValues().apply {
                                        put("name", friendlyName)
                                    }

                                    // The local row changes only after the server confirms with
                                    // 200. The row is matched on hdx plus ddx.
                                    editListActivity.sqLiteDatabase.update(
                                        "device",
                                        updateResult,
                                        "hdx = $hdx AND ddx = ${deviceModel[position].ddx}",
                                        null
                                    )

                                    // deviceModel[position].name still holds the old name here,
                                    // because the list is only reloaded by refreshByServer below.
                                    // The toast shows the old name, then the new one.
                                    val toastMeesage = String.format(context.getString(R.string.toast_add_device_light_rename_success), deviceModel[position].name, friendlyName)
                                    Toast.makeText(context, toastMeesage, Toast.LENGTH_SHORT).show()
                                    editListActivity.refreshByServer()
                                },
                                Response.ErrorListener {
                                    Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                    editListActivity.refreshByServer()
                                }
                            ) {

                                // The token is read each time the headers are built, so the
                                // current session's access token is used.
                                override fun getHeaders(): Map<String, String> {
                                    val token = RecipeApplication.cognitoUserSession.accessToken
                                    return hashMapOf("Authorization" to "Bearer ${token.jwtToken}").apply {
                                        put("Content-Type", "application/json")
                                    }
                                }
                            }
                            // 20 s timeout and 0 retries, so this POST is never resent
                            // automatically. The backoff multiplier has no effect with 0 retries.
                            updateFriendlyNameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1f)
                            Volley.newRequestQueue(context).add(updateFriendlyNameRequest)
                            return@Listener
                        } else if (quest == 1) {
                            // As with the device branch, the group id is added to the body that
                            // already carries friendlyName.
                            jsonBody.put("groupId", lightsGroupModel[position].gid)
                            val updateFriendlyNameRequest = object : JsonObjectRequest(
                                Method.POST,
                                "https://api.merlotlaboratories.com/prod/group/update-friendlyname",
                                jsonBody,
                                Response.Listener { updateResponse ->
                                    if (!updateResponse.has("ResponseStatus") || updateResponse.getInt("ResponseStatus") != 200) {
                                        Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                        editListActivity.refreshByServer()
                                        return@Listener
                                    }

                                    val updateResult = ContentValues().apply {
                                        put("name", friendlyName)
                                    }

                                    // The group row is matched on hdx plus gdx, and it is updated
                                    // only after a 200 from the server.
                                    editListActivity.sqLiteDatabase.update(
                                        "lightsGroup",
                                        updateResult,
                                        "hdx = $hdx AND gdx = ${lightsGroupModel[position].gdx}",
                                        null
                                    )

                                    // lightsGroupModel[position].name is still the old name until
                                    // refreshByServer reloads the list.
                                    val toastMeesage = String.format(context.getString(R.string.toast_add_group_rename_success), lightsGroupModel[position].name, friendlyName)
                                    Toast.makeText(context, toastMeesage, Toast.LENGTH_SHORT).show()
                                    editListActivity.refreshByServer()
                                },
                                Response.ErrorListener {
                                    Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                                    editListActivity.refreshByServer()
                                }
                            ) {

                                override fun getHeaders(): Map<String, String> {
                                    val token = RecipeApplication.cognitoUserSession.accessToken
                                    return hashMapOf("Authorization" to "Bearer ${token.jwtToken}").apply {
                                        put("Content-Type", "application/json")
                                    }
                                }
                            }
                            updateFriendlyNameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1f)
                            Volley.newRequestQueue(context).add(updateFriendlyNameRequest)
                            return@Listener
                        }
                    },
                    Response.ErrorListener {
                        // A network or HTTP error clears the input and hides the progress. The
                        // dialog stays open.
                        nameEdit.setText(null)
                        editListActivity.dismissInfinityProgress()
                        Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                    }
                ) {

                    override fun getHeaders(): Map<String, String> {
                        val token = RecipeApplication.cognitoUserSession.accessToken
                        return hashMapOf("Authorization" to "Bearer ${token.jwtToken}").apply {
                            put("Content-Type", "application/json")
                        }
                    }
                }
                // The same single-attempt policy applies to validation. A timeout falls through to
                // the error listener.
                settingsUpdateRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1f)
                Volley.newRequestQueue(context).add(settingsUpdateRequest)
            }
        }
    }
}
