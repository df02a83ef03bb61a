/*
 * Extension returning a bound reference to MainFragmentAuto's addScheduleTimerDialog property.
 */
package com.melratix.recipe

fun MainFragmentAuto.addScheduleTimerDialogReference() = ::addScheduleTimerDialog
