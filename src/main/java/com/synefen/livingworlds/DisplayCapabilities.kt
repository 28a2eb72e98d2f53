/*
 * Reports whether the default display offers a mode that MediaSelector.anyUhdMode accepts, judged
 * from each supported mode's physical width and height.
 */
package com.synefen.livingworlds

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display

object DisplayCapabilities {
    private const val TAG = "AVALON_4K"

    fun displaySupports4k(context: Context): Boolean {
        return try {
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY) ?: return false
            val modes = display.supportedModes.map { mode -> mode.physicalWidth to mode.physicalHeight }
            MediaSelector.anyUhdMode(modes)
        } catch (error: Exception) {
            Log.w(TAG, "Display mode inspection failed; treating display as not 4K", error)
            false
        }
    }

    /**
     * Delegates straight to displaySupports4k.
     */
    fun supports4k(context: Context): Boolean {
        return displaySupports4k(context)
    }
}
