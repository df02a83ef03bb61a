// View properties of layout item_tab (kotlinx.android.synthetic.main.item_tab.view), as the Android Extensions plugin would have generated them.
package kotlinx.android.synthetic.main.item_tab.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melratix.recipe.R

val View.tab_icon: ImageView get() = findViewById(R.id.tab_icon)
val View.tab_text: TextView get() = findViewById(R.id.tab_text)
