/*
 * A click listener that starts the dialog's plug scan, whichever view was tapped.
 */
package com.melratix.recipe

import android.view.View

internal class StartScanPlugListener(private val dialog: ApplianceFanActivity.AddPlugDialog) : View.OnClickListener { override fun onClick(v: View?) { dialog.startScanPlug() } }
