/*
 * A bound, mutable reference to the activity's deviceModel property: get reads it through the
 * receiver activity, and set writes it back.
 */
package com.melratix.recipe

import com.melratix.recipe.model.DeviceModel
import kotlin.jvm.internal.MutablePropertyReference0Impl

class ApplianceTvActivityDeviceModelProperty(activity: ApplianceTvActivity) : MutablePropertyReference0Impl(activity,
        ApplianceTvActivity::class.java,
        "deviceModel",
        "getDeviceModel()Lcom/melratix/recipe/model/DeviceModel;",
        0
) {
    override fun get(): Any? {
        return (receiver as ApplianceTvActivity).deviceModel
    }

    /**
     * A value that is not a DeviceModel fails the cast with ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceTvActivity).deviceModel = value as DeviceModel
    }
}
