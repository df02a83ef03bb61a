/*
 * A click listener that closes the add-plug dialog, whichever view was tapped.
 */
package com.melratix.recipe

import android.view.View

internal class DismissPlugDialogListener(private val dialog: ApplianceFanActivity.AddPlugDialog) : View.OnClickListener { override fun onClick(v: View?) { dialog.addPlugDialog.dismiss() } }
