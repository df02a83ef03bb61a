/*
 * A stateless singleton click listener whose onClick does nothing, so clicks are ignored.
 */
package com.melratix.recipe

import android.view.View

internal object NoOpClickListener : View.OnClickListener {

    override fun onClick(view: View) {}
}
