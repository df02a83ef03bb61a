/*
 * Click listener that starts the add-plug dialog's plug scan.
 */
package com.melratix.recipe

import android.view.View

class ApplianceHumidActivityStartScanPlugListener(private val dialog: ApplianceHumidActivity.AddPlugDialog) : View.OnClickListener {
  override fun onClick(v: View) {
    this.dialog.startScanPlug()
  }
}
