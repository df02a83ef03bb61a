/*
 * Closes the edit dialog on click without sending anything or changing stored data.
 */
package com.melratix.recipe

import android.view.View

class LightsEditDismissListener (private val outer: LightsGroupDetailActivity.LightsEditDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        outer.lightsEditDialog.dismiss()
    }
}
