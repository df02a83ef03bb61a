/*
 * One shared click listener whose handler does nothing on any click.
 */
package com.melratix.recipe

import android.view.View

internal object EmptyClickListener13 : View.OnClickListener {

    override fun onClick(v: View?) {    }

}
