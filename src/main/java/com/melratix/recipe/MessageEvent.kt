package com.melratix.recipe

import com.melratix.recipe.model.DeviceModel

/**
 * An EventBus event about a device: what happened to it (e.g. "renameAppliance") and the device.
 */
data class MessageEvent(val message: String, val deviceModel: DeviceModel)
