/*
 * When the rename request fails, this listener clears the name field, dismisses the spinner the
 * click listener showed and toasts the failure. It reaches the dialog and activity through the
 * lambda's click listener.
 */
package com.melratix.recipe

import android.widget.EditText
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

internal class RenameErrorListener(private val lambda: RenameRequestLambda) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        // Clear the rename input
        lambda.clickListener.dialog.findViewById<EditText>(R.id.nameEdit).setText(null)
        // Hide the progress dialog
        lambda.clickListener.dialog.activity.dismissInfinityProgress()
        // Show rename error toast
        Toast.makeText(
            lambda.clickListener.dialog.activity,
            lambda.clickListener.dialog.activity.getString(R.string.toast_rename_fail),
            Toast.LENGTH_SHORT
        ).show()
    }

}
