/*
 * Exposes the activity's scheduleModel as a mutable property reference bound to that activity, so
 * getting or setting it reads or replaces the activity's current schedule model.
 */
package com.melratix.recipe

import com.melratix.recipe.model.ScheduleModel
import kotlin.jvm.internal.MutablePropertyReference0Impl

class ScheduleModelReference(activity:AddScheduleActivity) : MutablePropertyReference0Impl(activity, AddScheduleActivity::class.java, "scheduleModel", "getScheduleModel()Lcom/melratix/recipe/model/ScheduleModel;", 0) {

    override fun get(): Any? {
        return (receiver as AddScheduleActivity).scheduleModel
    }

    override fun set(value: Any?) {
        (receiver as AddScheduleActivity).scheduleModel = value as ScheduleModel
    }
}
