/*
 * Builds a JSON body from the activity's hub id, BLE name and serial number plus a color type
 * taken from the row, and posts it as a backup-and-restore request through the app's shared Volley
 * queue. Success goes to BackupRestoreResponseListener. A failure switches the register page to
 * its failed state and shows a toast.
 */
package com.melratix.recipe

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication

import org.json.JSONObject

class BackupRestoreRequest(
    private val handler: ChangeHubOnCreateHandler,
    private val row: List<*>,
) : () -> Unit {

    override fun invoke() {

        val backupRestoreJson = JSONObject()
        backupRestoreJson.put("wifiId", handler.activity.hubId)
        // The second row element must be a String holding an integer, so "3" gives 3. Any other
        // type throws ClassCastException, and non-numeric text throws NumberFormatException, both
        // before anything is sent.
        backupRestoreJson.put("colorType", (row[1] as String).toInt())
        backupRestoreJson.put("bleName", handler.activity.bleName)
        backupRestoreJson.put("serialNumber", handler.activity.serialNumber)

        val backupRestoreJsonObjectRequest = BackupRestoreJsonRequest(
            handler,
            backupRestoreJson,
            Request.Method.POST,
            "https://api.vendor.example/prod/system/backup-and-restore",
            backupRestoreJson,
            BackupRestoreResponseListener(
                handler,
            ),
            {
                // The error path shows the same failed-state screen that RegisterProgressTimer
                // shows on timeout, so both failures look alike.
                handler.activity.findViewById<View>(R.id.back_5Filter).visibility = View.GONE
                handler.activity.findViewById<TextView>(R.id.registerTitle).text =
                    handler.activity.getString(R.string.message_add_light_page_5_2)
                handler.activity.findViewById<ProgressBar>(R.id.registerProgress).visibility =
                    View.GONE
                handler.activity.findViewById<ImageView>(R.id.registerFail).visibility = View.VISIBLE

                Toast.makeText(
                    handler.activity,
                    handler.activity.getString(R.string.toast_change_light_fail),
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
        // A 20-second timeout with zero retries, so a slow server gives one failure callback
        // rather than repeated posts.
        backupRestoreJsonObjectRequest.retryPolicy =
            DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

        // The request goes to the app's one request queue.
        RecipeApplication.requestQueue.add(backupRestoreJsonObjectRequest)
    }
}
