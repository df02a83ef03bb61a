// The view properties that the layout activity_add_timer would have generated (kotlinx.android.synthetic), written by hand.
package kotlinx.android.synthetic.main.activity_add_timer

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.AppCompatSeekBar
import com.melratix.recipe.R

/**
 * back_1 and back_2 are FrameLayout here but TextView in activity_add_appliance. Only one
 * package's names can be imported unqualified without ambiguity.
 */
val Activity.back_1: FrameLayout get() = findViewById(R.id.back_1)
val Activity.back_2: FrameLayout get() = findViewById(R.id.back_2)
/**
 * brightness and color2 must be AppCompatSeekBar, or a subclass, at their ids, or the read throws
 * ClassCastException.
 */
val Activity.brightness: AppCompatSeekBar get() = findViewById(R.id.brightness)
val Activity.brightnessColor2Con: LinearLayout get() = findViewById(R.id.brightnessColor2Con)
val Activity.brightnessColorCon: LinearLayout get() = findViewById(R.id.brightnessColorCon)
/**
 * color is an ImageView while color2 is a seek bar, so the two names do not share a view type.
 */
val Activity.color: ImageView get() = findViewById(R.id.color)
val Activity.color2: AppCompatSeekBar get() = findViewById(R.id.color2)
val Activity.colorCon: FrameLayout get() = findViewById(R.id.colorCon)
val Activity.colorCon2: LinearLayout get() = findViewById(R.id.colorCon2)
val Activity.deleteTimer: LinearLayout get() = findViewById(R.id.deleteTimer)
/**
 * effect1 to effect3 are RadioButtons looked up one by one. Nothing here groups them, so any
 * exclusivity comes from the layout or the caller.
 */
val Activity.effect1: RadioButton get() = findViewById(R.id.effect1)
val Activity.effect1Con: LinearLayout get() = findViewById(R.id.effect1Con)
val Activity.effect2: RadioButton get() = findViewById(R.id.effect2)
val Activity.effect2Con: LinearLayout get() = findViewById(R.id.effect2Con)
val Activity.effect3: RadioButton get() = findViewById(R.id.effect3)
val Activity.effect3Con: LinearLayout get() = findViewById(R.id.effect3Con)
val Activity.effectCon: LinearLayout get() = findViewById(R.id.effectCon)
val Activity.effectDetailCon: LinearLayout get() = findViewById(R.id.effectDetailCon)
val Activity.effectText: TextView get() = findViewById(R.id.effectText)
val Activity.groupAndLightCon: LinearLayout get() = findViewById(R.id.groupAndLightCon)
val Activity.groupAndLightDetailCon: LinearLayout get() = findViewById(R.id.groupAndLightDetailCon)
val Activity.groupAndLightsText: TextView get() = findViewById(R.id.groupAndLightsText)
/**
 * groupCon and lightsCon are typed FrameLayout, while their radio list containers are
 * LinearLayout.
 */
val Activity.groupCon: FrameLayout get() = findViewById(R.id.groupCon)
val Activity.groupRadioListCon: LinearLayout get() = findViewById(R.id.groupRadioListCon)
val Activity.groupText: TextView get() = findViewById(R.id.groupText)
val Activity.lightsCon: FrameLayout get() = findViewById(R.id.lightsCon)
val Activity.lightsRadioListCon: LinearLayout get() = findViewById(R.id.lightsRadioListCon)
val Activity.lightsText: TextView get() = findViewById(R.id.lightsText)
/**
 * numberPickerHour and numberPickerMin are platform NumberPickers. Each read repeats the lookup,
 * so a caller reading them often does a findViewById each time.
 */
val Activity.numberPickerHour: NumberPicker get() = findViewById(R.id.numberPickerHour)
val Activity.numberPickerMin: NumberPicker get() = findViewById(R.id.numberPickerMin)
/**
 * R.id is a single table, so page_0 to page_2 and viewFlipper look up the same ids as the
 * like-named properties in activity_add_appliance. Their types also match there.
 */
val Activity.page_0: LinearLayout get() = findViewById(R.id.page_0)
val Activity.page_1: LinearLayout get() = findViewById(R.id.page_1)
val Activity.page_2: LinearLayout get() = findViewById(R.id.page_2)
/**
 * save is typed FrameLayout, so the layout must place a FrameLayout or a subclass at that id.
 */
val Activity.save: FrameLayout get() = findViewById(R.id.save)
val Activity.titleText: TextView get() = findViewById(R.id.titleText)
/**
 * Every getter in this file throws if the activity's current layout has no view with the id.
 */
val Activity.viewFlipper: ViewFlipper get() = findViewById(R.id.viewFlipper)
