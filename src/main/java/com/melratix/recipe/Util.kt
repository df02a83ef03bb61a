package com.melratix.recipe

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * Messages the control API's callers show.
 */
object Util {
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // An error answer: its HTTP status and the resultCode it carried (RESULT_CODE_HTTP when none).
    fun setErrorDialog(context: Context, httpCode: Int, resultCode: String) {
        AlertDialog.Builder(context)
            .setMessage(String.format(context.getString(R.string.dialog_message_server_error), httpCode, resultCode))
            .setPositiveButton(R.string.dialog_button_ok, null)
            .show()
    }
}
