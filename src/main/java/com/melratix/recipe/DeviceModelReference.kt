/*
 * Wraps the deviceModel property of one ApplianceBlindActivity as a mutable property reference
 * bound to that activity.
 */
package com.melratix.recipe

import com.melratix.recipe.model.DeviceModel
import kotlin.jvm.internal.MutablePropertyReference0Impl

class DeviceModelReference(activity: ApplianceBlindActivity) : MutablePropertyReference0Impl(activity, ApplianceBlindActivity::class.java, "deviceModel", "getDeviceModel()Lcom/melratix/recipe/model/DeviceModel;", 0) {

    override fun get(): Any? {
        return (receiver as ApplianceBlindActivity).deviceModel
    }

    /**
     * set throws when given null or anything other than a DeviceModel.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceBlindActivity).deviceModel = value as DeviceModel
    }

}
