/*
 * Shared no-op click listener; clicks on views using it have no effect.
 */
package com.melratix.recipe

import android.view.View

object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
