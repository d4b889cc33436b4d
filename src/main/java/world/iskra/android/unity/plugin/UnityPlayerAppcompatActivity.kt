/*
 * Hosts a Unity player inside an AppCompat activity and relays Android lifecycle, memory,
 * configuration, focus and input callbacks to it. onCreate builds the single UnityPlayer held in
 * mUnityPlayer, and every later callback reaches it through a null-safe call. Pausing follows a
 * multi-window rule: outside multi-window the player runs between onResume and onPause, while in
 * multi-window it runs between onStart and onStop, so it keeps running while visible but
 * unfocused. onPause records the multi-window state, and onResume reads it back to avoid a
 * redundant resume.
 */
package world.iskra.android.unity.plugin

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.unity3d.player.IUnityPlayerLifecycleEvents
import com.unity3d.player.UnityPlayer

/**
 * UnityPlayerActivity based on AppCompatActivity.
 */
open class UnityPlayerAppcompatActivity : AppCompatActivity(),
        IUnityPlayerLifecycleEvents {
    /**
     * UnityPlayer instance
     */
    protected var mUnityPlayer
            : UnityPlayer? = null

    // Setup activity layout
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        LauncherManager.initLauncher(this)
        // The "unity" extra is rewritten before the player is constructed, so the player sees the
        // updated value when it reads the intent.
        val cmdLine = updateUnityCommandLineArguments(intent.getStringExtra("unity"))
        intent.putExtra("unity", cmdLine)
        // The activity is both the player's context and its lifecycle listener, which routes the
        // unload and quit callbacks below back to this class.
        mUnityPlayer = UnityPlayer(this, this)
        setContentView(mUnityPlayer)
        mUnityPlayer?.requestFocus()
    }

    //  UNITY PLAYER LIFECYCLE EVENTS

    // When Unity player unloaded move task to background
    override fun onUnityPlayerUnloaded() {
        // The task is only sent to the background and the activity is not finished, so the player
        // can be shown again later.
        moveTaskToBack(true)
    }

    override fun onUnityPlayerQuitted() {}

    // Callback before Unity player processes intent that restarts currently running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Make the last sent intent available through getIntent()
        this.setIntent(intent)
        // Notify Unity Player that there is a new intent
        mUnityPlayer?.newIntent(intent)
    }

    override fun onDestroy() {
        // The player is torn down before the activity's own destruction runs.
        mUnityPlayer?.destroy()
        super.onDestroy()
    }

    // Pause Unity player when stopped in multi-window mode
    override fun onStop() {
        super.onStop()
        // Outside multi-window, onPause has already paused the player, so only the multi-window
        // case pauses here.
        if (!MultiWindowSupport.isInMultiWindowMode(this)) return
        mUnityPlayer?.pause()
    }

    // Resume Unity player when started in multi-window mode
    override fun onStart() {
        super.onStart()
        if (!MultiWindowSupport.isInMultiWindowMode(this)) return
        mUnityPlayer?.resume()
    }

    // Pause Unity player unless in multi-window mode
    override fun onPause() {
        super.onPause()

        // Saved on every pause so that the next onResume can tell whether the mode switched to
        // multi-window in between.
        MultiWindowSupport.saveMultiWindowMode(this)
        if (MultiWindowSupport.isInMultiWindowMode(this)) return

        mUnityPlayer?.pause()
    }

    // Resume Unity player unless already in multi-window mode before this pause
    override fun onResume() {
        super.onResume()

        // The resume is skipped only when the activity is in multi-window mode and was already in
        // it at the last pause, because onStart has then already resumed the player. Entering
        // multi-window while paused makes the second check fail, so the player resumes.
        val multiWindowMode = MultiWindowSupport.isInMultiWindowMode(this)
                && !MultiWindowSupport.isMultiWindowModeChangedToTrue(this)
        if (multiWindowMode) return

        mUnityPlayer?.resume()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mUnityPlayer?.lowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the critical level is forwarded, and it is treated like onLowMemory. Milder trim
        // levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) mUnityPlayer?.lowMemory()
    }

    // This ensures the layout will be correct in case the device's configuration changes
    // (orientation or keyboard availability)
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mUnityPlayer?.configurationChanged(newConfig)
    }

    // Notify Unity player that the focus changed
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        mUnityPlayer?.windowFocusChanged(hasFocus)
    }

    // Receive notifications of keyboard input
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {

        // Forward ACTION_MULTIPLE key events to Unity
        if (event?.action == KeyEvent.ACTION_MULTIPLE) {
            val result = mUnityPlayer?.injectEvent(event)
            // A null result means no player exists, and only then is the event handled by the
            // default dispatch.
            return result ?: super.dispatchKeyEvent(event)
        }

        return super.dispatchKeyEvent(event)
    }

    // Notify Unity player that some key was released
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Every key release goes to the player first. The superclass sees it only when there is no
        // player.
        val result = mUnityPlayer?.injectEvent(event)
        return result ?: super.onKeyUp(keyCode, event)
    }

    // Notify Unity player that some key was pressed
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val result = mUnityPlayer?.injectEvent(event)
        return result ?: super.onKeyDown(keyCode, event)
    }

    // Notify Unity player that some touch event was detected
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val result = mUnityPlayer?.injectEvent(event)
        return result ?: super.onTouchEvent(event)
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        val result = mUnityPlayer?.injectEvent(event)
        return result ?: super.onGenericMotionEvent(event)
    }

    // ---------------------------------------------------------------------------
    // Update command line arguments sent to Unity before it starts initializing
    // rendering and so on.
    // ---------------------------------------------------------------------------
    @Suppress("SameParameterValue")
    protected fun updateUnityCommandLineArguments(cmdLine: String?): String? {
        // Returns its input unchanged, so a missing "unity" extra stays null when it is written
        // back.
        return cmdLine
    }
}
