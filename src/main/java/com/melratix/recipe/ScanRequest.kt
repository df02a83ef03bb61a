package com.melratix.recipe

/**
 * One plug search started by the air purifier's ApplianceAirpurifierActivityStartScanPlugAction: its
 * timer, its request and their listeners reach the add-plug dialog through scanPlug.
 */
class ScanRequest(val scanPlug: ApplianceAirpurifierActivityStartScanPlugAction)
