/*
 * Click handler that dismisses the owning dialog's addPlugDialog when tapped.
 */
package com.melratix.recipe

import android.view.View

class AddPlugDismissListener (private val owner: ApplianceAcActivity.AddPlugDialog) : View.OnClickListener{

    override fun onClick(v: View?) {
        owner.addPlugDialog.dismiss()
    }
}
