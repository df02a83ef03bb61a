/*
 * A click listener whose onClick body is empty, so clicks do nothing.
 */
package com.melratix.recipe

import android.view.View

internal object OnCreateClick14 : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
