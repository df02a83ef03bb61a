/*
 * Closes the add-plug dialog by dismissing its addPlugDialog whenever the attached view is
 * clicked.
 */
package com.melratix.recipe

import android.view.View

internal class AddPlugDialogDismissListener(
    private val dialog: ApplianceProjectorActivity.AddPlugDialog
) : View.OnClickListener {

    /**
     * 클릭 시 다이얼로그 닫기
     */
    override fun onClick(view: View?) {
        dialog.addPlugDialog.dismiss()
    }
}
