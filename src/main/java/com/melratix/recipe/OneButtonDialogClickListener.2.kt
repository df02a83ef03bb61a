package com.melratix.recipe

import android.view.View

class OneButtonDialogClickListener(private val dialog: MainFragmentAuto.OneButtonDialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Any click on the dialog's single button only dismisses it.
        dialog.oneButtonDialog.dismiss()
    }
}
