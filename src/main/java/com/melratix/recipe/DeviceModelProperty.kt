/*
 * A mutable property reference bound to one ApplianceFanActivity. Its get and set read and write
 * that activity's deviceModel directly.
 */
package com.melratix.recipe

import com.melratix.recipe.model.DeviceModel
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DeviceModelProperty(activity: ApplianceFanActivity) : MutablePropertyReference0Impl(activity, ApplianceFanActivity::class.java, "deviceModel", "getDeviceModel()Lcom/melratix/recipe/model/DeviceModel;", 0) {

    override fun get(): Any? {
        return (receiver as ApplianceFanActivity).deviceModel
    }

    /**
     * A null or non-DeviceModel value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceFanActivity).deviceModel = value as DeviceModel
    }
}
