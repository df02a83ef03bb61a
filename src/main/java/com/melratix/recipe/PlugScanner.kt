package com.melratix.recipe

/**
 * One plug search started by the fan's ApplianceFanActivityStartScanPlugAction: its timer, its
 * request and their listeners reach the add-plug dialog through starter.
 */
class PlugScanner(val starter: ApplianceFanActivityStartScanPlugAction)
