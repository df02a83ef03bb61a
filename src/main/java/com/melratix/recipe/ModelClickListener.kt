/*
 * Records which model the user tapped and moves the add-appliance flow to its next page. It copies
 * the values at one index from four parallel JSON arrays into the activity's selection fields,
 * then either starts a blind scan or reloads the light list, depending on the chosen appliance.
 */
package com.melratix.recipe

import android.view.View
import android.widget.ViewFlipper
import com.melratix.recipe.customListener.OnSingleClickListener
import org.json.JSONArray

/**
 * The four arrays must line up by position and hold at least index + 1 entries, otherwise
 * getString throws a JSONException.
 */
internal class ModelClickListener(
    private val activity: AddApplianceActivity,
    private val models: JSONArray,
    private val index: Int,
    private val ids: JSONArray,
    private val cateCodes: JSONArray,
    private val controls: JSONArray
) : OnSingleClickListener() {

    /**
     * The selection fields are written before the page change because later steps read them. For
     * example, RefreshLightListAction sends selectModelId and selectModelControl.
     */
    override fun onSingleClick(v: View?) {
        activity.selectModel = models.getString(index)
        activity.selectModelId = ids.getString(index)
        activity.selectModelCateCode = cateCodes.getString(index)
        activity.selectModelControl = controls.getString(index)

        // Blinds go to page_4_2 and start a scan; every other appliance goes to the light page (page_4)
        // and reloads the light list.
        if (activity.selectAppliance == "blind") {
            val viewFlipper = activity.findViewById<ViewFlipper>(R.id.viewFlipper)
            // The page is found by its position among the flipper's children, so it must be a
            // direct child of viewFlipper.
            viewFlipper.displayedChild = activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById<View>(R.id.page_4_2))
            // Start scanning for blinds to add
            activity.startScanBlind(true)

        } else {
            val viewFlipper = activity.findViewById<ViewFlipper>(R.id.viewFlipper)
            viewFlipper.displayedChild = activity.findViewById<ViewFlipper>(R.id.viewFlipper).indexOfChild(activity.findViewById<View>(R.id.page_4))
            activity.refreshLightList()
        }
    }
}
