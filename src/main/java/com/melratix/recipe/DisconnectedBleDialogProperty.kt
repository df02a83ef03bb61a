package com.melratix.recipe

import kotlin.reflect.KMutableProperty0

/**
 * 取得 disconnectedBLEDialog 的屬性引用
 */
internal val ChangeHubActivity.disconnectedBleDialogProperty: KMutableProperty0<ChangeHubActivity.DisconnectedBLEDialog>
    get() = this::disconnectedBLEDialog
