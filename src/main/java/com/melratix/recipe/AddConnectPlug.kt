package com.melratix.recipe

import androidx.appcompat.app.AppCompatActivity

/**
 * The screen that connects a smart plug to a device, opened with the extras "fromType" ("addPlug")
 * and "fromDevice" (the DeviceModel).
 */
class AddConnectPlug : AppCompatActivity()
