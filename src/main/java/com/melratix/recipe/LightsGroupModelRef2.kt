/*
 * Gives a bound, writable reference to the activity's lightsGroupModel property.
 */
package com.melratix.recipe

import com.melratix.recipe.model.LightsGroupModel
import kotlin.reflect.KMutableProperty0

val LightsGroupDetailActivity.lightsGroupModelRef: KMutableProperty0<LightsGroupModel>
    get() = ::lightsGroupModel
