/*
 * Lets code start an activity and get its result through a callback supplied with each launch.
 * initLauncher registers a single launcher with the activity and must run before launch. AndroidX
 * requires that registration to happen before the activity is started. Each launch stores its
 * callback, and the registered lambda passes each ActivityResult to whatever callback is stored
 * when the result arrives.
 */
package world.iskra.android.unity.plugin

import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

class LauncherManager {
    companion object {
        /**
         * Holds only the callback from the most recent launch. A second launch before the first
         * result arrives replaces it.
         */
        private var callback: ActivityResultCallback<ActivityResult>? = null
        private lateinit var launcher: ActivityResultLauncher<Intent>

        /**
         * Initializes the LauncherManager with the given activity.
         *
         * @param activity The activity to use for launching intents.
         */
        fun initLauncher(activity: AppCompatActivity) {
            // The lambda reads callback when the result comes back, not at registration. While
            // none is set, results are dropped.
            launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                callback?.onActivityResult(result)
            }
        }

        /**
         * Launches the given intent and calls the given callback when the intent result is received.
         *
         * @param intent The intent to launch.
         * @param callback The callback to call when the intent result is received.
         */
        fun launch(intent: Intent, callback: ActivityResultCallback<ActivityResult>) {
            // Set before launching so the callback is in place when the result is delivered.
            this.callback = callback
            launcher.launch(intent)
        }
    }
}
