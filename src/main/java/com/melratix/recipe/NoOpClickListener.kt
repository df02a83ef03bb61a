/*
 * Click listener object shared wherever a view must swallow clicks.
 */
package com.melratix.recipe

import android.view.View

/** 何もしないクリックリスナー */
internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
