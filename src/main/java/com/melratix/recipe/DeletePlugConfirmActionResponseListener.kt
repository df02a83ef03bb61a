/*
 * Handles a successful plug-delete response by resetting the device row's addOn column to "{}",
 * showing a success toast and calling refreshByServer. The response body is not read, and all
 * state is reached through owner.confirm.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response

internal class DeletePlugConfirmActionResponseListener(private val owner : DeletePlugConfirmAction) : Response.Listener<String> {
            override fun onResponse(response: String) {
                val value = ContentValues()
                value.put("addOn","{}")
                // The row is matched on both the activity's hdx and ddx values.
                owner.confirm.dialog.activity.sqLiteDatabase.update("device",value,"hdx = ${owner.confirm.dialog.activity.hdx} AND ddx = ${owner.confirm.dialog.activity.ddx}",null)
                Toast.makeText(owner.confirm.context, owner.confirm.context.getString(R.string.toast_delete_plug_success), Toast.LENGTH_SHORT).show()
                owner.confirm.dialog.activity.refreshByServer()
            }

        }
