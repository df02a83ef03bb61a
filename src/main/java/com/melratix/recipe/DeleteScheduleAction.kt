package com.melratix.recipe

/**
 * The delete request of one confirm click: its request and response listener reach the dialog,
 * and through it the activity, by the click listener that started it.
 */
class DeleteScheduleAction(val confirmListener: AddScheduleActivity.DeleteScheduleOkListener)
