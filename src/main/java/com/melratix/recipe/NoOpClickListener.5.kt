/*
 * A shared click listener whose onClick does nothing, so taps have no effect.
 */
package com.melratix.recipe

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) = Unit
}
