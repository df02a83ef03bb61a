/*
 * Exposes the activity's deviceModel as a bound, mutable property reference. get reads the field
 * from the receiver activity, and set writes a value back after casting it to DeviceModel.
 */
package com.melratix.recipe

import com.melratix.recipe.model.DeviceModel
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ApplianceSettopboxActivityDeviceModelProperty(receiver: ApplianceSettopboxActivity) : MutablePropertyReference0Impl(receiver, ApplianceSettopboxActivity::class.java, "deviceModel", "getDeviceModel()Lcom/melratix/recipe/model/DeviceModel;", 0) {

    override fun get(): Any? {

        return (receiver as ApplianceSettopboxActivity).deviceModel

    }

    /**
     * A null value or one that is not a DeviceModel fails the cast and throws before the field
     * changes.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceSettopboxActivity).deviceModel = value as DeviceModel
    }
}
