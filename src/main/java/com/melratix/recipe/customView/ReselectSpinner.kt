package com.melratix.recipe.customView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

// A spinner that tells its listener again when the item already selected is picked again
class ReselectSpinner : AppCompatSpinner {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun setSelection(position: Int) {
        val reselected = position == selectedItemPosition
        super.setSelection(position)
        if (reselected) {
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }
}
