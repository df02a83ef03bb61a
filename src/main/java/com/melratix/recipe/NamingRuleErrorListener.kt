/*
 * Handles a failed naming-rule validation request: it empties the name field, dismisses the
 * activity's progress indicator and shows the rename-failure toast. It reaches the dialog and
 * context through the validation action's click listener.
 */
package com.melratix.recipe

import android.widget.EditText
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

class NamingRuleErrorListener(private val action: ApplianceBlindActivityValidateNameAction) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        action.clickListener.dialog.findViewById<EditText>(R.id.nameEdit).setText(null)
        action.clickListener.dialog.activity.dismissInfinityProgress()
        Toast.makeText(action.clickListener.context, action.clickListener.context.getString(R.string.toast_rename_fail), Toast.LENGTH_SHORT).show()
    }

}
