/*
 * Applies a confirmed device delete locally. It removes the device's did from each lightsGroup row
 * returned by the hdx query, deletes the device row, and shifts later devices' sequences down in
 * the table and deviceModel. It then shows a toast, updates the adapter and requests a server
 * refresh. All steps read deviceModel[position], so that entry is removed last. If the reply text
 * contains "needToInitial", a non-cancelable dialog is then shown over editListActivity.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Toast
import com.android.volley.Response
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class DeleteLightingSuccessListener(private val outer: DeleteConfirmListener) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        //before delete from device,delete this device's did from group's didList
        val cv = ContentValues()
        // use closes the cursor even if parsing a didList throws.
        outer.outer.outer.outer.editListActivity.sqLiteDatabase.rawQuery(
                String.format(outer.outer.context.getString(R.string.query_select_lights_group_by_hdx),
                        outer.outer.outer.outer.hdx),
                null
        ).use { groupCursor ->
            while (groupCursor.moveToNext()) {
                // Wrapping the stored didList text as the value of a data key lets JSONTokener
                // parse a bare array; org.json accepts the unquoted key. A stored [5,9] yields a
                // two-element JSONArray.
                val didListJSONObject = JSONObject(JSONTokener(
                        "{data:" + groupCursor.getString(groupCursor.getColumnIndex("didList")) + "}")).get("data") as JSONArray
                var indexDdx = -1
                for (index in 0 until didListJSONObject.length()) {
                    // Kotlin == calls equals on the parsed element. Only the last matching index
                    // is kept, so at most one occurrence is removed per group.
                    if (didListJSONObject.get(index) == outer.outer.outer.outer.deviceModel[outer.outer.position].did) {
                        indexDdx = index
                    }
                }
                if (indexDdx != -1)
                    didListJSONObject.remove(indexDdx)
                cv.clear()
                // Every returned group row is rewritten, keyed by its gdx, even when nothing was
                // removed from its list.
                cv.put("didList", didListJSONObject.toString())
                outer.outer.outer.outer.editListActivity.sqLiteDatabase.update(
                        "lightsGroup",
                        cv,
                        "gdx = " + groupCursor.getInt(groupCursor.getColumnIndex("gdx")),
                        null
                )
            }
        }

        // The device row is matched by its ddx rather than by sequence.
        outer.outer.outer.outer.editListActivity.sqLiteDatabase.delete(
                "device",
                "hdx = " + outer.outer.outer.outer.hdx + " AND ddx = " + outer.outer.outer.outer.deviceModel[outer.outer.position].ddx,
                null
        )
        // Example: with sequences 1, 2, 3 and the deleted device at 1, devices 2 and 3 become 1
        // and 2. Each update is keyed by hdx and the old sequence value.
        for (i in 0 until outer.outer.outer.outer.deviceModel.size) {
            if (outer.outer.outer.outer.deviceModel.getOrNull(i) != null) {
                val tempSequence = outer.outer.outer.outer.deviceModel[i].sequence

                if (tempSequence > outer.outer.outer.outer.deviceModel[outer.outer.position].sequence) {
                    cv.clear()
                    cv.put("sequence", tempSequence - 1)
                    outer.outer.outer.outer.editListActivity.sqLiteDatabase.update("device", cv,
                            "hdx = " + outer.outer.outer.outer.hdx + " AND sequence = " + tempSequence, null)
                    outer.outer.outer.outer.deviceModel[i].sequence = tempSequence - 1
                }
            }
        }

        // The name is read before removeAt, which is why the toast precedes the list change.
        Toast.makeText(outer.outer.context, String.format(
                outer.outer.context.getString(R.string.toast_add_device_light_delete_success),
                outer.outer.outer.outer.deviceModel[outer.outer.position].name),
                Toast.LENGTH_SHORT).show()
        outer.outer.outer.outer.deviceModel.removeAt(outer.outer.position)
        outer.outer.outer.outer.editListAdapter.notifyItemRemoved(outer.outer.position)
        // This uses the same rebind range as the group delete. It starts one below position and
        // spans the entries left after it.
        outer.outer.outer.outer.editListAdapter.notifyItemRangeChanged(
                outer.outer.position - 1,
                outer.outer.outer.outer.deviceModel.size - outer.outer.position
        )

        outer.outer.outer.outer.editListActivity.refreshByServer()
        // The reply is checked only after the local delete and refresh request, so the dialog does
        // not hold them up.
        if (response != null) {
            if (response.contains("needToInitial")) {
                // A new dialog replaces whatever needToInitialDialog held before. Its background,
                // owner activity and non-cancelable flag are all set before show, so back presses
                // and outside touches cannot dismiss it.
                outer.outer.outer.outer.needToInitialDialog = outer.outer.outer.outer.NeedToInitialDialog(outer.outer.context)
                outer.outer.outer.outer.needToInitialDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                outer.outer.outer.outer.needToInitialDialog.ownerActivity = outer.outer.outer.outer.editListActivity
                outer.outer.outer.outer.needToInitialDialog.setCancelable(false)
                if (!outer.outer.outer.outer.needToInitialDialog.isShowing) {
                    outer.outer.outer.outer.needToInitialDialog.show()
                }
            }
        }
    }
}
