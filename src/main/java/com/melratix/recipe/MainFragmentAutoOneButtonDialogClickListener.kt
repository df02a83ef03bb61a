/*
 * Click handler that only dismisses the given one-button dialog, nothing else.
 */
package com.melratix.recipe

import android.view.View

class MainFragmentAutoOneButtonDialogClickListener(private val dialog: MainFragmentAuto.OneButtonDialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        dialog.oneButtonDialog.dismiss()
    }
}
