/*
 * Handles a successful delete response. It hides the progress indicator, shows a toast naming the
 * schedule and finishes the activity, reaching each of these through the action's confirmListener
 * and its dialog.
 */
package com.melratix.recipe

import android.widget.TextView
import android.widget.Toast
import com.android.volley.Response

class DeleteScheduleResponseListener(
    private val action: DeleteScheduleAction
) : Response.Listener<String> {
    override fun onResponse(response: String) {
        this.action.confirmListener.dialog.activity.dismissInfinityProgress()
        // The toast argument joins timeText and effectText from the owner activity with a space; a
        // missing view prints as null.
        Toast.makeText(
            this.action.confirmListener.dialog.activity,
            String.format(this.action.confirmListener.dialog.activity.getString(R.string.toast_delete_schedule_success),
                "${this.action.confirmListener.dialog.deleteScheduleDialog.ownerActivity?.findViewById<TextView>(R.id.timeText)?.text} ${this.action.confirmListener.dialog.deleteScheduleDialog.ownerActivity?.findViewById<TextView>(R.id.effectText)?.text}"
            ),
            Toast.LENGTH_SHORT
        ).show()

        this.action.confirmListener.dialog.activity.finish()
    }
}
