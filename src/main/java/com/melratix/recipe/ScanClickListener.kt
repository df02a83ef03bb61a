/*
 * Click listener that starts a plug scan on the given add-plug dialog.
 */
package com.melratix.recipe

import android.view.View

class ScanClickListener(private val dialog: ApplianceTvActivity.AddPlugDialog): View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.startScanPlug()
    }

}
