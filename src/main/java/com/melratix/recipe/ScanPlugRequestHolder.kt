package com.melratix.recipe

/**
 * The projector's plug search that ScanPlugTask starts, as its timer, search request and listeners
 * reach it: owner is the task, whose owner is the add-plug dialog, whose owner is the screen.
 */
class ScanPlugRequestHolder internal constructor(internal val owner: ScanPlugTask)
