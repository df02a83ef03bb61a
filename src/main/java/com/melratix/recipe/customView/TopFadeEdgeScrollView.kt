/*
 * Keeps NestedScrollView's fading-edge drawing but gives the bottom edge zero strength, so only
 * the top edge can fade.
 */
package com.melratix.recipe.customView

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

// 스크롤 시 위쪽 가장자리만 흐려지는 스크롤 뷰
class TopFadeEdgeScrollView : NestedScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * A strength of zero means no bottom fade is drawn.
     */
    override fun getBottomFadingEdgeStrength(): Float = 0f
}
