/*
 * On a confirmed delete, this listener closes the dialog and shows the activity's progress
 * indicator. Once the token refresh callback runs, it picks a DELETE endpoint from the adapter's
 * list type and the device's type string: group, lights, blind, or another appliance. Group,
 * lights and other-appliance requests use request and listener classes built around
 * DeleteConfirmListener or DeleteDeviceAction instances. The blind request handles its own results
 * inline: on success it removes the local database row, closes the gap in sequence numbers and
 * removes the list item. On success or error it then reloads from the server. Each request has a
 * 20 second timeout and is never retried.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.content.Context
import android.view.View
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication

/**
 * position indexes lightsGroupModel when listType is "group", and deviceModel otherwise. The blind
 * callbacks read deviceModel at this index when the response arrives, so the index must still
 * point at the same item then.
 */
class DeleteClickListener(
    val dialog: EditListActivity.EditListAdapter.DeleteDialog, val position: Int,
    val context: Context
) :
    View.OnClickListener {
    /**
     * Another name for dialog; both refer to the same object.
     */
    val outer = dialog

    override fun onClick(view: View?) {
        // The dialog is closed before any network work, so it is gone whatever the outcome. The
        // progress indicator shown next is the only feedback until a callback runs.
        dialog.deleteDialog.dismiss()
        dialog.adapter.editListActivity.showInfinityProgress()
        // Requests are built and queued only inside this callback. If refreshToken never invokes
        // it, no DELETE is sent.
        RecipeApplication.refreshToken {
            // A listType other than "group" or "device" sends nothing. The same holds for a device
            // type containing neither "lights" nor "appliance".
            when (dialog.adapter.listType) {
                "group" -> {
                    // The URL ends in the group's gid. The request and each of its two listeners
                    // get a separate DeleteConfirmListener instance.
                    val lightsGroupDeleteRequest: DeleteGroupRequest =
                        object : DeleteGroupRequest(
                            DeleteConfirmListener(this),
                            Request.Method.DELETE,
                            "https://api.smarthome.example/prod/groups/" + dialog.adapter.lightsGroupModel[position].gid,
                            DeleteGroupSuccessListener(DeleteConfirmListener(this)),
                            DeleteGroupErrorListener(DeleteConfirmListener(this))
                        ) {}
                    // A 20000 ms timeout with 0 retries means a slow DELETE fails once instead of
                    // being resent. With no retries, the backoff multiplier never takes effect.
                    lightsGroupDeleteRequest.retryPolicy = DefaultRetryPolicy(
                        20000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                    // The request goes to the app's one request queue.
                    RecipeApplication.requestQueue.add(lightsGroupDeleteRequest)
                }
                "device" -> {
                    // "lights" is tested before "appliance", so a type string containing both
                    // words takes the lights path.
                    if (dialog.adapter.deviceModel[position].type.contains("lights")) {
                        val lightsDeleteRequest: DeleteLightingRequest =
                            object : DeleteLightingRequest(
                                DeleteConfirmListener(this),
                                Request.Method.DELETE,
                                "https://api.smarthome.example/prod/nodes/lights/" + dialog.adapter.deviceModel[position].did,
                                DeleteLightingSuccessListener(DeleteConfirmListener(this)),
                                DeleteLightingErrorListener(DeleteConfirmListener(this))
                            ) {}
                        lightsDeleteRequest.retryPolicy = DefaultRetryPolicy(
                            20000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                        )
                        RecipeApplication.requestQueue.add(lightsDeleteRequest)
                    } else if (dialog.adapter.deviceModel[position].type.contains("appliance")) {
                        // Blinds are addressed through their hub (hid) plus the device did. Other
                        // appliances go to the ir-devices path with did alone.
                        if (dialog.adapter.deviceModel[position].type.contains(
                                "blind"
                            )
                        ) {
                            val blindDeleteRequest = DeleteDeviceStringRequestAlt(
                                DeleteDeviceAction(this),
                                Request.Method.DELETE,
                                "https://api.smarthome.example/prod/hubs/" + dialog.adapter.deviceModel[position].hid + "/blinds/" + dialog.adapter.deviceModel[position].did,
                                Response.Listener { response: String? ->
                                    val values =
                                        ContentValues()
                                    // Deletes the local row matched by the adapter's hdx and this
                                    // device's ddx, before any sequence numbers are changed.
                                    dialog.adapter.editListActivity.sqLiteDatabase.delete(
                                        "device",
                                        "hdx = " + dialog.adapter.hdx + " AND ddx = " + dialog.adapter.deviceModel[position].ddx,
                                        null
                                    )
                                    val size = dialog.adapter.deviceModel.size
                                    var i = 0
                                    // Every device whose sequence is above the deleted one moves
                                    // down by one, so the numbers stay contiguous. Example:
                                    // deleting sequence 2 from 1, 2, 3, 4 turns 3 and 4 into 2 and
                                    // 3. The deleted item is still in the list here but is
                                    // skipped, because its sequence is not greater than itself.
                                    while (i < size) {
                                        if (dialog.adapter.deviceModel.getOrNull(i) != null && dialog.adapter.deviceModel[i].sequence > dialog.adapter.deviceModel[position].sequence) {
                                            values.clear()
                                            values.put(
                                                "sequence",
                                                dialog.adapter.deviceModel[i].sequence - 1
                                            )
                                            dialog.adapter.editListActivity.sqLiteDatabase.update(
                                                "device",
                                                values,
                                                "hdx = " + dialog.adapter.hdx + " AND sequence = " + dialog.adapter.deviceModel[i].sequence,
                                                null
                                            )
                                            // The in-memory value is lowered only after the
                                            // database update, because that update's where clause
                                            // finds the row by its old sequence.
                                            dialog.adapter.deviceModel[i].sequence -= 1
                                        }
                                        ++i
                                    }
                                    // The toast reads the name at position before removeAt, so it
                                    // has to come first.
                                    Toast.makeText(
                                        context, String.format(
                                            context.getString(R.string.toast_add_device_appliance_delete_success),
                                            dialog.adapter.deviceModel[position].name
                                        ), Toast.LENGTH_SHORT
                                    ).show()
                                    dialog.adapter.deviceModel.removeAt(position)
                                    dialog.adapter.editListAdapter.notifyItemRemoved(position)
                                    // The range starts one row before the removed one. Example:
                                    // with 5 items and position 2, the size is 4 after removal, so
                                    // rows 1 and 2 are re-bound.
                                    dialog.adapter.editListAdapter.notifyItemRangeChanged(
                                        position - 1,
                                        dialog.adapter.deviceModel.size - position
                                    )
                                    // Both the success and error paths end with refreshByServer,
                                    // after the local database and list changes.
                                    dialog.adapter.editListActivity.refreshByServer()
                                }, // end of Listener
                                Response.ErrorListener { error: VolleyError ->
                                    if (error is TimeoutError) {
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.toast_delete_appliance_fail),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        if (error.networkResponse != null) {
                                            if (error.networkResponse.data.isNotEmpty()) {
                                                if (String(
                                                        error.networkResponse.data
                                                    ).contains("not found")
                                                ) {
                                                    Toast.makeText(
                                                        context,
                                                        context.getString(R.string.toast_not_found_lighting),
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                } else {
                                                    Toast.makeText(
                                                        context,
                                                        context.getString(R.string.toast_delete_appliance_fail),
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            } else {
                                                Toast.makeText(
                                                    context,
                                                    context.getString(R.string.toast_delete_appliance_fail),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        } else {
                                            Toast.makeText(
                                                context,
                                                context.getString(R.string.toast_delete_appliance_fail),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                    dialog.adapter.editListActivity.refreshByServer()
                                } // end of ErrorListener
                            )
                            blindDeleteRequest.retryPolicy = DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                            )
                            RecipeApplication.requestQueue.add(blindDeleteRequest)
                        } else {
                            // Here the request and success listener get DeleteDeviceAction
                            // instances, while the error listener gets a DeleteConfirmListener.
                            val irDeviceDeleteRequest: DeleteDeviceStringRequest =
                                object : DeleteDeviceStringRequest(
                                    DeleteDeviceAction(this),
                                    Request.Method.DELETE,
                                    "https://api.smarthome.example/prod/ir-devices/" + dialog.adapter.deviceModel[position].did,
                                    DeleteDeviceSuccessListener(DeleteDeviceAction(this)),
                                    DeleteDeviceErrorListener(DeleteConfirmListener(this))
                                ) {}
                            irDeviceDeleteRequest.retryPolicy = DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                            )
                            RecipeApplication.requestQueue.add(irDeviceDeleteRequest)
                        }
                    }
                }
            }
        }
    }

}
