/*
 * Handles a tap on the add-light choice. With a hub connected, it starts AddLightActivity for a
 * result and passes type "lights" plus the home index and the hub, product and gateway ids. With
 * no hub, it dismisses the add dialog and shows the shared add-failed notice, created once and
 * shown only if not already showing.
 */
package com.melratix.recipe

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View

class AddDialogLightListener(private val dialog: MainFragmentHome.AddDialog, private val context: Context) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        //조명추가
        if(dialog.home.hubConnected){
            val light = Intent(context, AddLightActivity::class.java)
            light.putExtra("type", "lights")
            light.putExtra("hdx", dialog.home.mainHdx)
            light.putExtra("hubId", dialog.home.hubId)
            light.putExtra("productId", dialog.home.productId)
            light.putExtra("gatewayId", dialog.home.gatewayId)
            // The launch goes through the add dialog's owner activity with request code 0, so the
            // result comes back there; the dialog is dismissed only after the launch call.
            dialog.addDialog.ownerActivity?.startActivityForResult(light, 0)
            dialog.addDialog.dismiss()
        } else {
            dialog.addDialog.dismiss()
            //허브가 연결되지 않음
            if(dialog.home.oneButtonDialog == null) dialog.home.oneButtonDialog =
                dialog.home.OneButtonDialog(
                    context, dialog.home.mainActivity.getString(
                        R.string.toast_add_fail))
            if(!dialog.home.oneButtonDialog!!.isShowing){
                dialog.home.oneButtonDialog!!.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                dialog.home.oneButtonDialog!!.ownerActivity = dialog.home.mainActivity
                dialog.home.oneButtonDialog?.show()
            }
        }
    }
}
