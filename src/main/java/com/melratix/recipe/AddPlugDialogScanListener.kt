/*
 * Starts a plug scan by calling startScanPlug on the dialog whenever the attached view is clicked.
 */
package com.melratix.recipe

import android.view.View

internal class AddPlugDialogScanListener(
    private val dialog: ApplianceProjectorActivity.AddPlugDialog
) : View.OnClickListener {

    /**
     * 클릭 시 플러그 검색 시작
     */
    override fun onClick(view: View?) {
        dialog.startScanPlug()
    }
}
