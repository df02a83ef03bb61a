package com.melratix.recipe

// Bound reference to the activity's database property
internal val LightsGroupDetailActivity.sqLiteDatabaseProperty
    get() = ::sqLiteDatabase
