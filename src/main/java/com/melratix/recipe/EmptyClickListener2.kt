/*
 * A shared click listener that ignores every click it receives.
 */
package com.melratix.recipe

import android.view.View

object EmptyClickListener2 : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
