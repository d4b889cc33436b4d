/*
 * Tracks multi-window mode for UnityPlayerAppcompatActivity: the mode saved at the last pause, and
 * whether the activity has entered multi-window since then.
 */
package world.iskra.android.unity.plugin

import android.app.Activity
import android.os.Build

object MultiWindowSupport {
    private var savedMultiWindowMode = false

    fun isInMultiWindowMode(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode

    fun saveMultiWindowMode(activity: Activity) {
        savedMultiWindowMode = isInMultiWindowMode(activity)
    }

    fun isMultiWindowModeChangedToTrue(activity: Activity): Boolean =
        !savedMultiWindowMode && isInMultiWindowMode(activity)
}
