package com.melratix.recipe

// Bound mutable reference to the activity's database property.
internal fun sqLiteDatabaseRef(activity: EditListActivity) = activity::sqLiteDatabase
