/*
 * Click listener that closes the add-plug dialog it was given.
 */
package com.melratix.recipe

import android.view.View

class DismissClickListener(private val dialog: ApplianceTvActivity.AddPlugDialog): View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.addPlugDialog.dismiss()
    }

}
