package com.melratix.recipe

import android.view.View
import com.melratix.recipe.customListener.OnSingleClickListener

/**
 * The filter lies over the back button while registration runs and takes its clicks, so none
 * reaches back_5.
 */
class BackFiveFilterClick : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {}
}
