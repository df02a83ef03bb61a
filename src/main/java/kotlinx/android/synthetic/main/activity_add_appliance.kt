// The view properties that the layout activity_add_appliance would have generated (kotlinx.android.synthetic), written by hand.
package kotlinx.android.synthetic.main.activity_add_appliance

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.gridlayout.widget.GridLayout
import com.melratix.recipe.R

/**
 * Each getter calls findViewById on every read and caches nothing, so it works on any Activity. If
 * the current layout lacks the id, the platform-typed result fails Kotlin's non-null check and
 * throws.
 */
val Activity.activityAddAppliance: LinearLayout get() = findViewById(R.id.activityAddAppliance)
val Activity.viewFlipper: ViewFlipper get() = findViewById(R.id.viewFlipper)
/**
 * A view at the id whose class differs from the declared type fails only at access time, with a
 * ClassCastException, not at compile time.
 */
val Activity.page_0: LinearLayout get() = findViewById(R.id.page_0)
val Activity.page_1: LinearLayout get() = findViewById(R.id.page_1)
val Activity.page_2: LinearLayout get() = findViewById(R.id.page_2)
val Activity.page_3: LinearLayout get() = findViewById(R.id.page_3)
val Activity.page_4: LinearLayout get() = findViewById(R.id.page_4)
val Activity.page_4_2: LinearLayout get() = findViewById(R.id.page_4_2)
val Activity.page_5: LinearLayout get() = findViewById(R.id.page_5)
val Activity.page_6: LinearLayout get() = findViewById(R.id.page_6)
val Activity.back_0: TextView get() = findViewById(R.id.back_0)
/**
 * back_1 and back_2 are TextView here but FrameLayout in the activity_add_timer package. Importing
 * both packages makes these names ambiguous.
 */
val Activity.back_1: TextView get() = findViewById(R.id.back_1)
val Activity.back_2: TextView get() = findViewById(R.id.back_2)
val Activity.back_3: TextView get() = findViewById(R.id.back_3)
val Activity.back_4: TextView get() = findViewById(R.id.back_4)
val Activity.back_4_2: TextView get() = findViewById(R.id.back_4_2)
val Activity.back_5: TextView get() = findViewById(R.id.back_5)
val Activity.back_6: TextView get() = findViewById(R.id.back_6)
val Activity.start: TextView get() = findViewById(R.id.start)
/**
 * This is androidx GridLayout, not android.widget.GridLayout, so the layout must inflate the
 * androidx class for the cast to hold.
 */
val Activity.applianceListView: GridLayout get() = findViewById(R.id.applianceListView)
val Activity.manufacturerListView: LinearLayout get() = findViewById(R.id.manufacturerListView)
val Activity.modelListView: LinearLayout get() = findViewById(R.id.modelListView)
val Activity.findLight: LinearLayout get() = findViewById(R.id.findLight)
val Activity.refreshCon: LinearLayout get() = findViewById(R.id.refreshCon)
/**
 * blindProgress is a ProgressBar read fresh on each access. Setting its progress or visibility
 * acts on whatever view the current layout holds at that id.
 */
val Activity.blindProgress: ProgressBar get() = findViewById(R.id.blindProgress)
val Activity.refresh: LinearLayout get() = findViewById(R.id.refresh)
/**
 * nameEdit also exists in the activity_add_light package, with the same id and type.
 */
val Activity.nameEdit: EditText get() = findViewById(R.id.nameEdit)
val Activity.nameEditCount: TextView get() = findViewById(R.id.nameEditCount)
val Activity.nameErrorText: TextView get() = findViewById(R.id.nameErrorText)
val Activity.register: Button get() = findViewById(R.id.register)
val Activity.codeEdit: EditText get() = findViewById(R.id.codeEdit)
val Activity.codeEditCount: TextView get() = findViewById(R.id.codeEditCount)
val Activity.codeErrorText: TextView get() = findViewById(R.id.codeErrorText)
/**
 * register and register_2 are separate Button ids, each looked up on its own.
 */
val Activity.register_2: Button get() = findViewById(R.id.register_2)
