package com.melratix.recipe

// Bound reference to the activity's progress dialog property
internal val LightsGroupDetailActivity.progressDialogProperty
    get() = ::progressDialog
