/*
 * Handles the naming-rule validation reply and, when the name passes, sends the rename to the
 * server. A failed reply clears and unfocuses the name field, dismisses progress and may toast a
 * reason. A passing reply closes the rename dialog, adds nodeId to the validation body and posts
 * it with a bearer token. That request's callbacks store the new name locally on success and call
 * refreshByServer on every outcome.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.EditText
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject
import java.util.HashMap

class NamingRuleResponseListener(private val action: ApplianceBlindActivityValidateNameAction,
                                 private val jsonObject: JSONObject) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        // A missing ResponseStatus counts as a failure, the same as any status other than 200.
        if (!response.has("ResponseStatus") || response.getInt("ResponseStatus") != 200) {
            action.clickListener.dialog.findViewById<EditText>(R.id.nameEdit).setText("")
            if (action.clickListener.dialog.findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                action.clickListener.dialog.findViewById<EditText>(R.id.nameEdit).clearFocus()
            }
            action.clickListener.dialog.activity.dismissInfinityProgress()
            // Messages containing Exist get the duplicate-name toast, then those containing not
            // allows get the unavailable-name toast; any other message, or none, shows no toast.
            if (response.has("errorMessage")) {
                if (response.getString("errorMessage").contains("Exist")) {
                    Toast.makeText(action.clickListener.context, action.clickListener.context.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                    return
                }
            }
            if (response.has("errorMessage")) {
                if (response.getString("errorMessage").contains("not allows")) {
                    Toast.makeText(action.clickListener.context, action.clickListener.context.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                    return
                }
            }
        } else {
            action.clickListener.dialog.renameDialog.dismiss()
            // jsonObject still holds friendlyName from the validation request, so the update body
            // carries both friendlyName and nodeId, the latter taken from the device's did.
            jsonObject.put("nodeId", action.clickListener.dialog.activity.deviceModel.did)
            val jsObjRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, "https://api.homehub.example/prod/node/update-friendlyname", jsonObject, Response.Listener<JSONObject> { response ->
                if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                    val contentValues: ContentValues = ContentValues()
                    // Only the database row is changed here and deviceModel is left as it was, so
                    // the toast below formats its old name against action.friendlyName.
                    contentValues.put("name", action.friendlyName)
                    // The row is matched by the activity's hdx and ddx, as in the refresh
                    // listener.
                    action.clickListener.dialog.activity.sqLiteDatabase!!.update("device", contentValues, "hdx = " + action.clickListener.dialog.activity.hdx + " AND ddx = " + action.clickListener.dialog.activity.ddx, null)
                    Toast.makeText(action.clickListener.context, String.format(action.clickListener.context.getString(R.string.toast_add_device_appliance_rename_success), action.clickListener.dialog.activity.deviceModel.name, action.friendlyName), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(action.clickListener.dialog.activity, action.clickListener.dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                }
                // This callback and the error callback both end with refreshByServer, so it runs
                // whatever the update's result.
                action.clickListener.dialog.activity.refreshByServer()
            }, Response.ErrorListener {
                Toast.makeText(action.clickListener.dialog.activity, action.clickListener.dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                action.clickListener.dialog.activity.refreshByServer()
            }) {
                // Headers are built each time Volley asks for them, reading the access token from
                // RecipeApplication.cognitoUserSession at that moment.
                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    val applicationId = RecipeApplication.cognitoUserSession.accessToken
                    headers["Authorization"] = "Bearer " + applicationId.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }
            // A 20000 ms timeout with no retries, matching the validation request.
            jsObjRequest.retryPolicy = DefaultRetryPolicy(20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // The request goes to the app's one request queue.
            RecipeApplication.requestQueue.add(jsObjRequest)
        }
    }
}
