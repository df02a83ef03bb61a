/*
 * Handles a failed name-check request: it empties the typed group name, hides the progress
 * indicator, shows an add-group-failed toast and closes the add-group dialog.
 */
package com.melratix.recipe

import android.widget.EditText
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError

class AddGroupErrorListener(private val check: AddGroupNameCheck) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // Assigning null empties the field, so a later attempt starts blank.
        check.listener.dialog.findViewById<EditText>(R.id.groupNameEdit).text = null
        check.listener.dialog.home.dismissInfinityProgress()
        Toast.makeText(check.listener.context, check.listener.dialog.home.mainActivity.getString(R.string.toast_add_group_fail), Toast.LENGTH_SHORT).show()
        check.listener.dialog.addGroupDialog.dismiss()
    }
}
