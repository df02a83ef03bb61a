/*
 * Opens AddTimerActivity with the fragment's mainHdx as the "hdx" extra, then dismisses the
 * schedule/timer dialog.
 */
package com.melratix.recipe

import android.content.Context
import android.content.Intent
import android.view.View

class AddTimerClickListener(private val dialog: MainFragmentAuto.AddScheduleTimerDialog, private val context: Context) : View.OnClickListener {

    override fun onClick(view: View?) {
        val intent = Intent(context, AddTimerActivity::class.java)
        intent.putExtra("hdx", this.dialog.fragment.mainHdx)
        // Started from the fragment, so the request code 0 result returns to that fragment.
        dialog.fragment.startActivityForResult(intent, 0)
        this.dialog.addScheduleTimerDialog.dismiss()
    }
}
