/*
 * Handles a failed validation request, such as a network error, timeout or error HTTP status
 * reported by Volley, by emptying the name field, hiding the progress indicator and showing the
 * rename-failed toast; the dialog stays open.
 */
package com.melratix.recipe

import android.widget.EditText
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

class NameValidationErrorListener(
	private val outer: NameValidationAction
) : Response.ErrorListener {

	override fun onErrorResponse(ler: VolleyError) {
		val editText: EditText = outer.outer.outer.findViewById(R.id.nameEdit)
		editText.setText(null)
		outer.outer.outer.outer.editListActivity.dismissInfinityProgress()
		Toast.makeText(
			outer.outer.context,
			outer.outer.context.getString(R.string.toast_rename_fail),
			Toast.LENGTH_SHORT
		).show()
	}
}
