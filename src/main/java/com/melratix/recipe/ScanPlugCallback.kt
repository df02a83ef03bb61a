package com.melratix.recipe

/**
 * The set-top box's plug search, as its timer, search request and listeners reach it: task is the
 * enter request that starts the search (ApplianceSettopboxActivityAddPlugDialogStartScanPlug1).
 */
class ScanPlugCallback internal constructor(internal val task: ApplianceSettopboxActivityAddPlugDialogStartScanPlug1)
