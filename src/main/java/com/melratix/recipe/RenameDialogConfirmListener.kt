/*
 * Confirms a device rename in two server steps. A blank name is rejected locally; otherwise the
 * name is checked against the naming-rule endpoint and sent to the update endpoint only if that
 * check returns ResponseStatus 200. A successful update writes the new name to the local device
 * row, and after the update call, success or not, the activity refetches from the server. A failed
 * check or a network error clears the field, hides the progress indicator and shows a toast.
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

internal class RenameDialogConfirmListener(private val dialog: ApplianceFanActivity.RenameDialog, private val context: Context) : View.OnClickListener {

    override fun onClick(v: View) {
        // Whitespace-only input counts as empty, but the name sent below is the untrimmed text, so
        // " Fan " passes and keeps its spaces.
        if (dialog.findViewById<EditText>(R.id.nameEdit).text.trim().isEmpty()) {
            Toast.makeText(context, context.getString(R.string.toast_register_appliance_name), Toast.LENGTH_SHORT).show()
        } else {
            dialog.activity.showInfinityProgress()
            val name = dialog.findViewById<EditText>(R.id.nameEdit).text.toString()
            dialog.inputMethodManager.hideSoftInputFromWindow(dialog.findViewById<EditText>(R.id.nameEdit).windowToken, 0)
            // Both requests are built and queued only from inside the callback passed to
            // RecipeApplication.refreshToken.
            RecipeApplication.refreshToken {
                // 별칭 적합 체크
                val nameObject = JSONObject()
                nameObject.put("friendlyName", name)
                val url = "https://api.appliance-cloud.example/prod/system/alexa-naming-rule-validation"
                val postRequest = object : JsonObjectRequest(Request.Method.POST, url, nameObject, Response.Listener { jsonObject ->
                    if (jsonObject.has("ResponseStatus") && jsonObject.getInt("ResponseStatus") == 200) {    // 적합하다면
                        // The dialog closes before the update is sent, so a failed update is
                        // reported only by a toast.
                        dialog.renameDialog.dismiss()
                        // 서버에 변경 요청
                        nameObject.put("irDevId", dialog.activity.deviceModel.did)
                        val renameRequest = object : JsonObjectRequest(Request.Method.POST, "https://api.appliance-cloud.example/prod/irdev/update-friendlyname", nameObject, Response.Listener { responseObject ->
                            if (responseObject.has("ResponseStatus") && responseObject.getInt("ResponseStatus") == 200) {
                                // Database 에 변경 내용 적용
                                val values = ContentValues()
                                values.put("name", name)
                                dialog.activity.sqLiteDatabase.update("device", values, "hdx = ${dialog.activity.hdx} AND ddx = ${dialog.activity.ddx}", null)
                                // deviceModel is not changed here, so the first format argument is
                                // still the old name.
                                Toast.makeText(context, String.format(context.getString(R.string.toast_add_device_appliance_rename_success), dialog.activity.deviceModel.name, name), Toast.LENGTH_SHORT).show()
                            } else Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                            // Runs after both a 200 and any other status, so the screen refetches
                            // even after a rejected rename.
                            dialog.activity.refreshByServer()
                        }, Response.ErrorListener {
                            Toast.makeText(dialog.activity, dialog.activity.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                            dialog.activity.refreshByServer()
                        }) {

                            // Headers are rebuilt on each send and read the session's current
                            // access token.
                            override fun getHeaders(): MutableMap<String, String> {
                                val header = HashMap<String, String>()
                                header.put("Authorization", "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken)
                                header.put("Content-Type", "application/json")
                                return header
                            }

                        }
                        // A 20000 ms timeout with zero retries, so each POST is sent at most once.
                        renameRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                        RecipeApplication.requestQueue.add(renameRequest)
                    } else {      // 적합하지 않다면
                        // A rejected name is cleared from the field, and focus is removed if the
                        // field held it.
                        dialog.findViewById<EditText>(R.id.nameEdit).setText("")
                        if (dialog.findViewById<EditText>(R.id.nameEdit).hasFocus()) {
                            dialog.findViewById<EditText>(R.id.nameEdit).clearFocus()
                        }
                        dialog.activity.dismissInfinityProgress()
                        // 겹치는 경우
                        if (jsonObject.has("errorMessage") && jsonObject.getString("errorMessage").contains("Exist"))
                            Toast.makeText(context, context.getString(R.string.message_error_overlap_name), Toast.LENGTH_SHORT).show()
                        // 규칙을 어길 경우
                        else if (jsonObject.has("errorMessage") && jsonObject.getString("errorMessage").contains("not allows"))
                            Toast.makeText(context, context.getString(R.string.message_error_not_available_name), Toast.LENGTH_SHORT).show()
                    }
                }, Response.ErrorListener {
                    // 에러
                    dialog.findViewById<EditText>(R.id.nameEdit).text = null
                    dialog.activity.dismissInfinityProgress()
                    Toast.makeText(context, context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
                }) {

                    override fun getHeaders(): MutableMap<String, String> {
                        val header = HashMap<String, String>()
                        header.put("Authorization", "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken)
                        header.put("Content-Type", "application/json")
                        return header
                    }

                }
                // Uses the same single-attempt 20000 ms policy as the update request.
                postRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                // The request goes to the app's one request queue.
                RecipeApplication.requestQueue.add(postRequest)
            }
        }
    }

}
