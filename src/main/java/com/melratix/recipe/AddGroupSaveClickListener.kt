/*
 * Checks and submits a new group name from the add-group dialog. A blank name is refused on the
 * device. Otherwise a progress indicator appears, the keyboard hides, and the name is POSTed for
 * server checking inside the callback passed to RecipeApplication.refreshToken. A 200
 * ResponseStatus opens the group detail screen and closes the dialog. A refused name clears the
 * field and keeps the dialog open, while a request error closes it.
 */
package com.melratix.recipe

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

internal class AddGroupSaveClickListener(private val dialog: EditListActivity.AddGroupDialog, private val context: Context): View.OnClickListener {

    // View.OnClickListener
    override fun onClick(v: View) {
        // Only whitespace counts as empty here, so "   " trims to nothing and shows the toast, but
        // the name sent later is the untrimmed text.
        if(dialog.findViewById<EditText>(R.id.groupNameEdit).text.trim().isEmpty()) {
            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_add_group_name), Toast.LENGTH_SHORT).show()
            return
        }
        dialog.activity.showInfinityProgress()
        val friendlyName = dialog.findViewById<EditText>(R.id.groupNameEdit).text.toString()
        dialog.activity.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.groupNameEdit).windowToken, 0)
        RecipeApplication.refreshToken {
            val jsonRequest = JSONObject()
            jsonRequest.put("friendlyName", friendlyName)
            val requestQueue = RecipeApplication.requestQueue
            val jsonObjectRequest = object: JsonObjectRequest(Request.Method.POST, "https://api.lighting-service.example/prod/system/alexa-naming-rule-validation", jsonRequest, Response.Listener { response ->
                if (response.has("ResponseStatus") && response.getInt("ResponseStatus") == 200) {
                    dialog.activity.dismissInfinityProgress()
                    // The detail screen gets gdx -1 and an empty gid instead of an existing
                    // group's values, plus the name the server just accepted.
                    val i = Intent(context, LightsGroupDetailActivity::class.java)
                    i.putExtra("hdx", dialog.activity.hdx)
                    i.putExtra("gdx", -1)
                    i.putExtra("all", false)
                    i.putExtra("gid", "")
                    i.putExtra("groupName", friendlyName)
                    // The result comes back to the edit list activity, not to the dialog, which is
                    // dismissed right after.
                    dialog.activity.startActivityForResult(i, 0)
                    dialog.addGroupDialog.dismiss()
                } else {
                    // A refused name empties the field and drops its focus; the dialog stays open
                    // for another try.
                    dialog.findViewById<EditText>(R.id.groupNameEdit).text = null
                    if(dialog.findViewById<EditText>(R.id.groupNameEdit).hasFocus()) dialog.findViewById<EditText>(R.id.groupNameEdit).clearFocus()
                    dialog.activity.dismissInfinityProgress()
                    // Only two server messages get a toast, one containing "Exist" and one
                    // containing "not allows"; any other refusal just clears the field without a
                    // message.
                    if (response.has("errorMessage") && response.getString("errorMessage").contains("Exist")) {
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                    } else if (response.has("errorMessage") && response.getString("errorMessage").contains("not allows")) {
                        Toast.makeText(dialog.activity, dialog.activity.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                    }
                }
            }, Response.ErrorListener {
                // On a failed request the field is cleared, a failure toast is shown and the
                // dialog is closed, unlike the path for a refused name.
                dialog.findViewById<EditText>(R.id.groupNameEdit).text = null
                dialog.activity.dismissInfinityProgress()
                Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_add_group_fail), Toast.LENGTH_SHORT).show()
                // cancel
                dialog.addGroupDialog.dismiss()
            }) {

                // The access token is read when Volley asks for headers, not when the request is
                // built.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }
            }
            // A 20-second timeout with zero retries, so the POST is sent once and never repeated
            // on timeout.
            jsonObjectRequest.retryPolicy = (DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            // The request goes to the app's one request queue.
            requestQueue.add(jsonObjectRequest)
        }
    }

}
