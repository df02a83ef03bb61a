package com.melratix.recipe

import com.melratix.recipe.model.DeviceModel

/**
 * Gets or sets the activity's deviceModel.
 */
internal class DeviceModelRef(private val activity: ApplianceAcActivity) {

    fun get(): DeviceModel? = activity.deviceModel
    fun set(value: DeviceModel) {
        activity.deviceModel = value
    }
}
