/*
 * Copies the picked time into the activity when the picker's confirm button is clicked. It stores
 * the time in makeContents, refreshes the save button, and updates the visible time label before
 * closing the picker.
 */
package com.melratix.recipe

import android.os.Build
import android.view.View
import android.widget.TextView
import android.widget.TimePicker
import com.melratix.recipe.AddScheduleActivity.CustomTimePickerDialog

class CustomTimePickerDialogConfirmListener(private val dialog: CustomTimePickerDialog) : View.OnClickListener {
    override fun onClick(parent: View) {
        // hour and minute exist from API 23; older versions use currentHour and currentMinute,
        // which give the same 24-hour values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            this.dialog.activity.hour = this.dialog.findViewById<TimePicker>(R.id.timePicker).hour
            this.dialog.activity.minute = this.dialog.findViewById<TimePicker>(R.id.timePicker).minute
        }
        else
        {
            this.dialog.activity.hour = this.dialog.findViewById<TimePicker>(R.id.timePicker).currentHour
            this.dialog.activity.minute = this.dialog.findViewById<TimePicker>(R.id.timePicker).currentMinute
        }

        // Stored as zero-padded HH:mm:00; for example, hour 9 and minute 5 give "09:05:00".
        this.dialog.activity.makeContents.put("times", String.format("%02d", this.dialog.activity.hour).toString() + ":" + String.format("%02d", this.dialog.activity.minute).toString() + ":00")
        this.dialog.activity.refreshSaveButton()

        // The label is 12-hour: hour 0 shows 12 with the am string, hour 12 stays 12 with the pm
        // string, and 15:05 becomes pm 3:05.
        this.dialog.timePickerDialog.ownerActivity?.findViewById<TextView>(R.id.timeText)?.text = "${if (this.dialog.activity.hour < 12) this.dialog.activity.getString(R.string.am) else this.dialog.activity.getString(R.string.pm)} ${if (this.dialog.activity.hour == 0) 12 else if (this.dialog.activity.hour < 13) this.dialog.activity.hour else this.dialog.activity.hour - 12}:${String.format("%02d", this.dialog.activity.minute)}"
        this.dialog.timePickerDialog.dismiss()
    }
}
