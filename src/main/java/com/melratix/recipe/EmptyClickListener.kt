/*
 * Ignores every click, for views that need a listener but no action.
 */
package com.melratix.recipe

import android.view.View

object EmptyClickListener : View.OnClickListener {

    override fun onClick(v: View) = Unit

}
