/*
 * Another click listener whose onClick deliberately does nothing.
 */
package com.melratix.recipe

import android.view.View

object NoOpClickListener2 : View.OnClickListener { override fun onClick(v: View?) { } }
