/*
 * Handles a tap on the add-appliance choice in the home add dialog. With the hub connected, it
 * starts AddApplianceActivity for a result and passes the home index and hub id. With no hub, it
 * shows a one-button notice that adding failed. The add dialog is dismissed on both paths.
 */
package com.melratix.recipe

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View

class AddDialogApplianceListener(private val dialog: MainFragmentHome.AddDialog, private val context: Context) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        //가전추가
        if(dialog.home.hubConnected){
            val appliance = Intent(context, AddApplianceActivity::class.java)
            appliance.putExtra("hdx", dialog.home.mainHdx)
            appliance.putExtra("hubId", dialog.home.hubId)
            // The launch goes through the add dialog's owner activity with request code 0, so the
            // result returns to that activity; if no owner is set, nothing starts.
            dialog.addDialog.ownerActivity?.startActivityForResult(appliance, 0)
            dialog.addDialog.dismiss()
        } else {
            dialog.addDialog.dismiss()
            //허브가 연결되지 않음
            if(dialog.home.oneButtonDialog == null) dialog.home.oneButtonDialog =
                dialog.home.OneButtonDialog(
                    context, dialog.home.mainActivity.getString(
                        R.string.toast_add_fail))
            // The notice is stored on the fragment and reused, and this check keeps a repeated tap
            // from showing it twice.
            if(!dialog.home.oneButtonDialog!!.isShowing){
                dialog.home.oneButtonDialog!!.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                dialog.home.oneButtonDialog!!.ownerActivity = dialog.home.mainActivity
                dialog.home.oneButtonDialog?.show()
            }
        }
    }
}
