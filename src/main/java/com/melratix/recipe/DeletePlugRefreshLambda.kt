/*
 * Holds the plug-removal dialog and a context for DeletePlugResponseListener to reach.
 */
package com.melratix.recipe

import android.content.Context

class DeletePlugRefreshLambda(val dialog: ApplianceHumidActivity.DeletePlugDialog, val context: Context)
{
}
