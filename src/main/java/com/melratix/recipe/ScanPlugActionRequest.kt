package com.melratix.recipe

/**
 * One plug search started by the robot vacuum's ScanPlugAction: its timer, its request and their
 * listeners reach the add-plug dialog through action.
 */
class ScanPlugActionRequest(val action: ScanPlugAction)
