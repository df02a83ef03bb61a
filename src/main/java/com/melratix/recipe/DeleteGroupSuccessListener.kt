/*
 * Applies a confirmed group delete locally. It deletes the lightsGroup row, shifts later groups'
 * sequence numbers down by one in both the table and lightsGroupModel, shows a toast, and updates
 * the adapter. Every step reads lightsGroupModel[position], so the entry is removed only after the
 * database work and the toast. It ends by requesting a server refresh.
 */
package com.melratix.recipe

import android.content.ContentValues
import android.widget.Toast
import com.android.volley.Response

internal class DeleteGroupSuccessListener(private val outer: DeleteConfirmListener) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        // The row is matched by hdx and by a sequence equal to the model index position. This only
        // hits the selected group when that index and the stored sequence agree.
        outer.outer.outer.outer.editListActivity.sqLiteDatabase.delete(
                "lightsGroup",
                "hdx = " + outer.outer.outer.outer.hdx + " AND sequence = " + outer.outer.position,
                null
        )
        // Example: with sequences 1, 2, 3, 4 and the deleted group at 2, groups 3 and 4 become 2
        // and 3. Each update targets the row by its old sequence value.
        for (i in 0 until outer.outer.outer.outer.lightsGroupModel.size) {
            if (outer.outer.outer.outer.lightsGroupModel.getOrNull(i) != null) {
                val tempSequence = outer.outer.outer.outer.lightsGroupModel[i].sequence

                // The deleted entry itself is never shifted, because its sequence is not greater
                // than itself.
                if (tempSequence > outer.outer.outer.outer.lightsGroupModel[outer.outer.position].sequence) {
                    val cv = ContentValues()
                    cv.put("sequence", tempSequence - 1)
                    outer.outer.outer.outer.editListActivity.sqLiteDatabase.update("lightsGroup", cv,
                            "hdx = " + outer.outer.outer.outer.hdx + " AND sequence = " + tempSequence, null)
                    outer.outer.outer.outer.lightsGroupModel[i].sequence = tempSequence - 1
                }
            }
        }
        // The name is read here, before removeAt, so the toast must come before the list change.
        Toast.makeText(outer.outer.context, String.format(
                outer.outer.context.getString(R.string.toast_add_group_delete_success),
                outer.outer.outer.outer.lightsGroupModel[outer.outer.position].name),
                Toast.LENGTH_SHORT).show()
        outer.outer.outer.outer.lightsGroupModel.removeAt(outer.outer.position)
        outer.outer.outer.outer.editListAdapter.notifyItemRemoved(outer.outer.position)
        // Rows after the removed one shifted up, so they are rebound to show their new sequence.
        // position is a model index; the adapter's rows start one lower, below the header.
        outer.outer.outer.outer.editListAdapter.notifyItemRangeChanged(
                outer.outer.position - 1,
                outer.outer.outer.outer.lightsGroupModel.size - outer.outer.position
        )
        // The server refresh comes after the local changes, so the list updates immediately and is
        // then reconciled.
        outer.outer.outer.outer.editListActivity.refreshByServer()
    }
}
