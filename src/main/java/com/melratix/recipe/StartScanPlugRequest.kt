package com.melratix.recipe

/**
 * The plug search that StartScanPlug starts, as its timer and search listeners reach it.
 */
internal class StartScanPlugRequest(val starter: StartScanPlug)
