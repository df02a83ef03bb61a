package com.melratix.recipe

import android.view.View

// Click listener that intentionally does nothing.
internal object NoOpClickListenerB : View.OnClickListener {
    /**
     * The empty body means that assigning this listener gives a click no effect.
     */
    override fun onClick(v : View?) {
    }

}
