/*
 * Handles the server's reply to a rename save, reaching the activity through
 * owner.saveClick.dialog. On a 200 status it closes the rename dialog and posts a second request
 * that updates the group's friendly name. When that request succeeds, it writes the new name into
 * the activity and its local lightsGroup table. Either outcome of the second request toasts the
 * result and refreshes from the server. Any other status clears the name field, hides the progress
 * indicator and may show a toast chosen from errorMessage.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.EditText
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

class RenameDialogSaveResponseListener<T> : Response.Listener<JSONObject>{
    private var owner: RenameDialogSaveTask? = null
    private var jsonObject:JSONObject?=null

    constructor(owner: RenameDialogSaveTask, jsonObject:JSONObject) : super() {
        this.owner = owner
        this.jsonObject = jsonObject
    }

    override fun onResponse(response: JSONObject) {
        // Success needs ResponseStatus both present and equal to 200; a missing key falls through
        // to the error branch.
        if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
            owner?.saveClick?.dialog?.renameDialog?.dismiss()
            // The second request's body is the constructor's jsonObject, with groupId taken from
            // the activity's gid.
            jsonObject?.put("groupId", owner?.saveClick?.dialog?.activity?.gid)
            val requestQueue = RecipeApplication.requestQueue

            val updateNameRequest = object : JsonObjectRequest(
                Method.POST,
                "https://api.lights-service.example/prod/group/update-friendlyname",
                jsonObject,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        // The update-name reply is checked with the same ResponseStatus 200 rule.
                        if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                            owner?.saveClick?.dialog?.activity?.groupName = owner?.friendlyName
                            val contentValues = ContentValues()
                            contentValues.put("name", owner?.friendlyName)
                            // Only the lightsGroup row whose hdx and gdx both equal the activity's
                            // values is renamed.
                            owner?.saveClick?.dialog?.activity?.sqLiteDatabase?.update("lightsGroup", contentValues, "hdx = ${owner?.saveClick?.dialog?.activity?.hdx} AND gdx = ${owner?.saveClick?.dialog?.activity?.gdx}", null)
                            // The success toast formats the model's name first and friendlyName
                            // second into the string resource.
                            Toast.makeText(owner?.saveClick?.dialog?.activity, String.format(owner?.saveClick?.dialog?.activity!!.getString(R.string.toast_add_group_rename_success), owner?.saveClick?.dialog?.activity?.lightsGroupModel?.name, owner?.friendlyName), Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(owner?.saveClick?.dialog?.activity, owner?.saveClick?.dialog?.activity!!.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                        }
                        // Refreshes from the server whether or not the rename succeeded; the error
                        // listener below does the same.
                        owner?.saveClick?.dialog?.activity?.refreshByServer()
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        Toast.makeText(owner?.saveClick?.dialog?.activity, owner?.saveClick?.dialog?.activity!!.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                        owner?.saveClick?.dialog?.activity?.refreshByServer()
                    }
                }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    val token = RecipeApplication.cognitoUserSession.accessToken
                    headers["Authorization"] = "Bearer ${token.jwtToken}"
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }
            // A 20-second timeout with zero retries means a slow server produces one error
            // callback, not a repeated POST.
            updateNameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            requestQueue.add(updateNameRequest)
        } else {
            // The rejected name is cleared and focus dropped, so the user starts from an empty
            // field.
            owner?.saveClick?.dialog?.findViewById<EditText>(R.id.nameEdit)?.setText("")
            if (owner?.saveClick?.dialog?.findViewById<EditText>(R.id.nameEdit)!!.hasFocus()) {
                owner?.saveClick?.dialog?.findViewById<EditText>(R.id.nameEdit)!!.clearFocus()
            }
            owner?.saveClick?.dialog?.activity!!.dismissInfinityProgress()

            // A message containing "Exist" shows the duplicate-name toast and returns; one
            // containing "not allows" shows the unavailable-name toast; any other status shows no
            // toast.
            if (response.has("errorMessage") && response.getString("errorMessage").contains("Exist")) {
                Toast.makeText(owner?.saveClick?.dialog?.activity, owner?.saveClick?.dialog?.activity!!.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                return
            }

            if (response.has("errorMessage") && response.getString("errorMessage").contains("not allows")) {
                Toast.makeText(owner?.saveClick?.dialog?.activity, owner?.saveClick?.dialog?.activity!!.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
