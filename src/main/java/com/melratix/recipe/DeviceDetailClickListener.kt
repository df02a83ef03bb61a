/*
 * Opens the detail screen that matches the device type string. It passes hdx and ddx as extras and
 * starts the activity from the fragment with request code 0, so the result returns to the
 * fragment. Types are matched by substring, the first matching branch wins, and a type that
 * matches none does nothing.
 */
package com.melratix.recipe

import android.content.Intent
import android.view.View
import com.melratix.recipe.customListener.OnSingleClickListener

class DeviceDetailClickListener(
    private val fragment: MainFragmentHome,
    private val deviceType: String, private val hdx: Int, private val ddx: Int
) : OnSingleClickListener() {

    override fun onSingleClick(v: View?) {
        // Branch order matters because matching uses contains: "vacuum" itself contains "ac", so
        // the vacuum branch must stay above the "ac" branch, and a type holding both "fan" and
        // "tv" opens the fan screen.
        when {
            deviceType.contains("bulb") || deviceType.contains("roomlight") -> {
                var intent = Intent(fragment.mainActivity, LightDetailActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                // Only the light screen gets this flag, which is true when the type string also
                // contains "hub".
                intent.putExtra("hub", deviceType.contains("hub"))
                fragment.startActivityForResult(intent, 0)
            }
            deviceType.contains("humid") -> {
                var intent = Intent(fragment.mainActivity, ApplianceHumidActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                fragment.startActivityForResult(intent, 0)
            }
            deviceType.contains("airpurifier") -> {
                var intent = Intent(fragment.mainActivity, ApplianceAirpurifierActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                fragment.startActivityForResult(intent, 0)
            }
            deviceType.contains("vacuum") -> {
                var intent = Intent(fragment.mainActivity, ApplianceVacuumActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                fragment.startActivityForResult(intent, 0)
            }
            deviceType.contains("blind") -> {
                var intent = Intent(fragment.mainActivity, ApplianceBlindActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                fragment.startActivityForResult(intent, 0)
            }
            deviceType.contains("fan") -> {
                var intent = Intent(fragment.mainActivity, ApplianceFanActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                fragment.startActivityForResult(intent, 0)
            }
            deviceType.contains("settopbox") -> {
                var intent = Intent(fragment.mainActivity, ApplianceSettopboxActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                fragment.startActivityForResult(intent, 0)
            }
            // Placing this above the vacuum branch would send every vacuum device to the AC
            // screen, since "vacuum" contains "ac".
            deviceType.contains("ac") -> {
                var intent = Intent(fragment.mainActivity, ApplianceAcActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                fragment.startActivityForResult(intent, 0)
            }
            deviceType.contains("projector") -> {
                var intent = Intent(fragment.mainActivity, ApplianceProjectorActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                fragment.startActivityForResult(intent, 0)
            }
            // Checked last, so any type that also matches an earlier name never reaches the TV
            // screen.
            deviceType.contains("tv") -> {
                var intent = Intent(fragment.mainActivity, ApplianceTvActivity::class.java)
                intent.putExtra("hdx", hdx)
                intent.putExtra("ddx", ddx)
                fragment.startActivityForResult(intent, 0)
            }
        }
    }
}
