package com.melratix.recipe.customView

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

class DisableSwipeViewPager: ViewPager {

    // 생성자에서 myviewpager를 초기화한다.
    constructor(context: Context) : super(context) {
        setMyScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setMyScroller()
    }

    // ViewPager 내부의 mScroller 를 MyScroller 로 교체
    private fun setMyScroller() {
        // Replaces ViewPager's private mScroller by reflection. If the field can't be set, the
        // error is only printed and the default scroller stays.
        try {
            val viewpager = ViewPager::class.java
            val scroller = viewpager.getDeclaredField("mScroller")
            scroller.isAccessible = true
            scroller.set(this, MyScroller(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // startScroll 를 오버라이드해서 스크롤 시간을 350ms 로 고정함
    // 인자는 DecelerateInterpolator 로 셋팅 하여 처음에 속도는 빠르고 갈 수록 느려지도록 함
    inner class MyScroller : Scroller {
        constructor(context: Context) : super(context, DecelerateInterpolator())

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Ignores the requested duration, so every page change animates for 350 ms.
            super.startScroll(startX, startY, dx, dy, 350)
        }
    }

    // 터치 되지 않도록 터치 이벤트를 오버라이드함
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Never intercepting or consuming touches means swipes cannot move pages; only code such
        // as setCurrentItem changes the page.
        return false
    }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}
