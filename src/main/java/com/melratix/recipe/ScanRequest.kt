package com.melratix.recipe

/**
 * One plug search started by a ScanPlugAction: its timer and its listeners reach the add-plug dialog
 * through scanPlug.
 */
internal class ScanRequest(val scanPlug: ScanPlugAction)
