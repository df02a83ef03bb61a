/*
 * A click handler that only closes the humidifier delete dialog and does nothing else.
 */
package com.melratix.recipe

import android.view.View

class ApplianceHumidActivityDeleteDialogClickListener(var dialog: ApplianceHumidActivity.DeleteDialog) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        dialog.deleteDialog.dismiss()
    }
}
