/*
 * Confirm handler for the humidifier delete dialog. It closes the dialog and shows the spinner,
 * then refreshes the token and hands the follow-up to DeleteDialogRefreshLambda.
 */
package com.melratix.recipe

import android.content.Context
import android.view.View
import com.melratix.recipe.application.RecipeApplication

class ApplianceHumidActivityDeleteDialogConfirmListener(var dialog: ApplianceHumidActivity.DeleteDialog, var context: Context) : View.OnClickListener
{
    override fun onClick(v: View)
    {
        dialog.deleteDialog.dismiss()

        dialog.deleteActivity.showInfinityProgress()

        RecipeApplication.refreshToken(DeleteDialogRefreshLambda(dialog, context))
    }

}
