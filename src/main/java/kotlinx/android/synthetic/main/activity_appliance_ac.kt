// The view properties that the layout activity_appliance_ac would have generated (kotlinx.android.synthetic), written by hand.
package kotlinx.android.synthetic.main.activity_appliance_ac

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melratix.recipe.R

/**
 * Every getter repeats findViewById on each read and throws if the current layout lacks the id.
 * back and more are TextViews like the other controls.
 */
val Activity.back: TextView get() = findViewById(R.id.back)
val Activity.more: TextView get() = findViewById(R.id.more)
/**
 * titleText also exists in the activity_add_timer package with the same id and type.
 */
val Activity.titleText: TextView get() = findViewById(R.id.titleText)
/**
 * SwipeRefreshLayout and NestedScrollView are androidx classes. A TopFadeEdgeScrollView at the
 * scrollView id would pass the cast, since it extends NestedScrollView.
 */
val Activity.swipeRefresh: SwipeRefreshLayout get() = findViewById(R.id.swipeRefresh)
val Activity.scrollView: NestedScrollView get() = findViewById(R.id.scrollView)
val Activity.contentCon: LinearLayout get() = findViewById(R.id.contentCon)
val Activity.nameText: TextView get() = findViewById(R.id.nameText)
val Activity.typeText: TextView get() = findViewById(R.id.typeText)
val Activity.controlBar: LinearLayout get() = findViewById(R.id.controlBar)
/**
 * on, off, power, up and down are separate TextView ids, each looked up on its own.
 */
val Activity.on: TextView get() = findViewById(R.id.on)
val Activity.off: TextView get() = findViewById(R.id.off)
val Activity.power: TextView get() = findViewById(R.id.power)
val Activity.up: TextView get() = findViewById(R.id.up)
val Activity.down: TextView get() = findViewById(R.id.down)
val Activity.temperature: TextView get() = findViewById(R.id.temperature)
/**
 * The Filter properties are typed plain View, so any view class at those ids passes the cast.
 */
val Activity.temperatureFilter: View get() = findViewById(R.id.temperatureFilter)
val Activity.mode: LinearLayout get() = findViewById(R.id.mode)
val Activity.modeText: TextView get() = findViewById(R.id.modeText)
val Activity.modeFilter: View get() = findViewById(R.id.modeFilter)
val Activity.rotation: TextView get() = findViewById(R.id.rotation)
val Activity.rotationFilter: View get() = findViewById(R.id.rotationFilter)
val Activity.wind: LinearLayout get() = findViewById(R.id.wind)
val Activity.windText: TextView get() = findViewById(R.id.windText)
val Activity.windFilter: View get() = findViewById(R.id.windFilter)
/**
 * plugCon is a FrameLayout. The plug texts and plugWhiteFilter are separate lookups on the
 * activity, not read through plugCon.
 */
val Activity.plugCon: FrameLayout get() = findViewById(R.id.plugCon)
val Activity.plugConnectText: TextView get() = findViewById(R.id.plugConnectText)
val Activity.plugDisconnectText: TextView get() = findViewById(R.id.plugDisconnectText)
val Activity.plugWattText: TextView get() = findViewById(R.id.plugWattText)
val Activity.plugWhiteFilter: View get() = findViewById(R.id.plugWhiteFilter)
