package com.melratix.recipe

import android.view.View

// Click listener that ignores every click.
internal object NoOpClickListener : View.OnClickListener {
    /**
     * Empty body, so any click on the view does nothing.
     */
    override fun onClick(v: View?) {
    }
}
