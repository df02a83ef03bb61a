package com.melratix.recipe

/**
 * One plug search started by a StartScanPlugAction: its timer, its request and their listeners
 * reach the add-plug dialog through scanAction.
 */
class ScanPlugRequest(val scanAction: StartScanPlugAction)
