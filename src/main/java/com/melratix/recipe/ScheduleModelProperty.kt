/*
 * Exposes the activity's scheduleModel as a mutable Kotlin property reference whose get and set
 * act directly on the receiver activity's field. Set fails with a cast exception for anything that
 * is not a ScheduleModel.
 */
package com.melratix.recipe

import com.melratix.recipe.model.ScheduleModel
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Property reference to the activity's scheduleModel
 */
internal class ScheduleModelProperty(activity: AddTimerActivity) :
    MutablePropertyReference0Impl(activity,
        AddTimerActivity::class.java,
    "scheduleModel",
    "getScheduleModel()Lcom/melratix/recipe/model/ScheduleModel;",
    0) {

    override fun get(): Any? {
        return (receiver as AddTimerActivity).scheduleModel
    }

    override fun set(value: Any?) {
        (receiver as AddTimerActivity).scheduleModel = value as ScheduleModel
    }
}
