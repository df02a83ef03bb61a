// View properties of layout activity_main, as the Android Extensions plugin would have generated them.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.melratix.recipe.R
import com.melratix.recipe.customView.DisableSwipeViewPager

val Activity.titleText: TextView get() = findViewById(R.id.titleText)
val Activity.add: Button get() = findViewById(R.id.add)
val Activity.viewPager: DisableSwipeViewPager get() = findViewById(R.id.viewPager)
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
