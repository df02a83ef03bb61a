/*
 * A click handler that only closes the humidifier delete-plug dialog and takes no other action.
 */
package com.melratix.recipe

import android.view.View

class ApplianceHumidActivityDeletePlugDialogClickListener(var dialog: ApplianceHumidActivity.DeletePlugDialog) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        dialog.deletePlugDialog.dismiss()
    }
}
