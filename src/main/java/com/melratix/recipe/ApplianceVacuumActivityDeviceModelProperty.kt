/*
 * A mutable property reference bound to one vacuum activity. get returns its deviceModel, and set
 * assigns the value after casting it to DeviceModel.
 */
package com.melratix.recipe

import com.melratix.recipe.model.DeviceModel
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Reference to the activity's deviceModel property.
internal class ApplianceVacuumActivityDeviceModelProperty(receiver: ApplianceVacuumActivity) : MutablePropertyReference0Impl(receiver, ApplianceVacuumActivity::class.java, "deviceModel",
        "getDeviceModel()Lcom/melratix/recipe/model/DeviceModel;", 0) {

    override fun get() = (receiver as ApplianceVacuumActivity).deviceModel

    /**
     * A null or any other type makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceVacuumActivity).deviceModel = value as DeviceModel
    }

}
