/*
 * Click handler that starts the plug scan through the owning dialog's startScanPlug.
 */
package com.melratix.recipe

import android.view.View

class AddPlugScanListener (private val owner: ApplianceAcActivity.AddPlugDialog) : View.OnClickListener{

    override fun onClick(v: View?) {
        owner.startScanPlug()
    }
}
