/*
 * Reads and writes an ApplianceHumidActivity's deviceModel through a bound mutable property
 * reference to the activity given at construction.
 */
package com.melratix.recipe

import com.melratix.recipe.model.DeviceModel
import kotlin.jvm.internal.MutablePropertyReference0Impl

class DeviceModelPropertyReference(activity: ApplianceHumidActivity):
    MutablePropertyReference0Impl(activity, ApplianceHumidActivity::class.java, "deviceModel", "getDeviceModel()Lcom/melratix/recipe/model/DeviceModel;", 0) {
    override fun get() = (receiver as ApplianceHumidActivity).deviceModel
    /**
     * A null or non-DeviceModel value fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceHumidActivity).deviceModel = value as DeviceModel
    }
}
