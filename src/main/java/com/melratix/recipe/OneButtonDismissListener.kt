/*
 * Click listener that dismisses the one-button dialog and does nothing else.
 */
package com.melratix.recipe

import android.view.View

internal class OneButtonDismissListener(private val dialog: MainFragmentHome.OneButtonDialog) : View.OnClickListener{
    override fun onClick(v: View) {
        dialog.oneButtonDialog.dismiss()
    }
}
