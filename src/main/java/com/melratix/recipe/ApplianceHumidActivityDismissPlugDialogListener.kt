/*
 * A click handler that only dismisses the humidifier add-plug dialog.
 */
package com.melratix.recipe

import android.view.View

class ApplianceHumidActivityDismissPlugDialogListener(private val dialog: ApplianceHumidActivity.AddPlugDialog) : View.OnClickListener {
  override fun onClick(v: View) {
    this.dialog.addPlugDialog.dismiss()
  }
}
