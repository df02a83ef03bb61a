/*
 * Volley success listener for a device deletion. It deletes the device row for this hub from the
 * local database and closes the gap in the sequence numbers of the hub's remaining devices. It
 * then shows a toast, removes the item from the list, notifies the adapter and asks the activity
 * to refresh from the server.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response

class DeleteDeviceSuccessListener(private val action: DeleteDeviceAction) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        val value = ContentValues()
        action.listener.dialog.adapter.editListActivity.sqLiteDatabase.delete("device", "hdx = ${action.listener.dialog.adapter.hdx} AND ddx = ${action.listener.dialog.adapter.deviceModel[action.listener.position].ddx}", null)
        for(j in 0 until action.listener.dialog.adapter.deviceModel.size){
            if(action.listener.dialog.adapter.deviceModel.getOrNull(j) != null) {
                if (action.listener.dialog.adapter.deviceModel[j].sequence > action.listener.dialog.adapter.deviceModel[action.listener.position].sequence) {
                    value.clear()
                    value.put("sequence", action.listener.dialog.adapter.deviceModel[j].sequence - 1)
                    // The row is matched by its old sequence, so this update has to run before the
                    // next line lowers the in-memory value. For example, deleting sequence 2 from
                    // 1, 2, 3, 4 leaves 1, 2, 3.
                    action.listener.dialog.adapter.editListActivity.sqLiteDatabase.update("device", value, "hdx = ${action.listener.dialog.adapter.hdx} AND sequence = ${action.listener.dialog.adapter.deviceModel[j].sequence}", null)
                    action.listener.dialog.adapter.deviceModel[j].sequence = action.listener.dialog.adapter.deviceModel[j].sequence - 1
                }
            }
        }
        // The name is read before removeAt, while position still points at the deleted device.
        Toast.makeText(action.listener.context, String.format(action.listener.context.getString(R.string.toast_add_device_appliance_delete_success), "${action.listener.dialog.adapter.deviceModel[action.listener.position].name}"), Toast.LENGTH_SHORT).show()
        action.listener.dialog.adapter.deviceModel.removeAt(action.listener.position)
        action.listener.dialog.adapter.editListAdapter.notifyItemRemoved(action.listener.position)
        // With position 2 and 4 items left after removal, this refreshes 2 items starting at index
        // 1.
        action.listener.dialog.adapter.editListAdapter.notifyItemRangeChanged(action.listener.position - 1, action.listener.dialog.adapter.deviceModel.size - action.listener.position)
        action.listener.dialog.adapter.editListActivity.refreshByServer()
    }
}
