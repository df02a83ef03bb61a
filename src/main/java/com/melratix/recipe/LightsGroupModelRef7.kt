/*
 * Gives a bound, writable reference to the activity's lightsGroupModel property, the same as
 * lightsGroupModelRef.
 */
package com.melratix.recipe

import com.melratix.recipe.model.LightsGroupModel
import kotlin.reflect.KMutableProperty0

val LightsGroupDetailActivity.lightsGroupModelRemover: KMutableProperty0<LightsGroupModel>
    get() = ::lightsGroupModel
