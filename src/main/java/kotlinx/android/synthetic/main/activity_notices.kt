// View properties of layout activity_notices, as the Android Extensions plugin would have generated them.
package kotlinx.android.synthetic.main.activity_notices

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melratix.recipe.R
import com.melratix.recipe.customView.TopFadeEdgeScrollView

val Activity.back: View get() = findViewById(R.id.back)
val Activity.noticeList: LinearLayout get() = findViewById(R.id.noticeList)
val Activity.scrollView: TopFadeEdgeScrollView get() = findViewById(R.id.scrollView)
val Activity.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)
