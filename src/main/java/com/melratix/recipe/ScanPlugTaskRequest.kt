package com.melratix.recipe

/**
 * The plug search that ScanPlugTask starts, as its timer and search listeners reach it.
 */
internal class ScanPlugTaskRequest(val action: ScanPlugTask)
