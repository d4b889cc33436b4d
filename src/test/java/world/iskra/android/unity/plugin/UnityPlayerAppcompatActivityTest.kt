/*
 * Checks that UnityPlayerAppcompatActivity hosts a UnityPlayer and forwards lifecycle, memory,
 * configuration, focus, new-intent and input events to it. A second test checks that in
 * multi-window mode the player is paused at onStop instead of onPause. The player's calls are
 * observed as log messages under the tag "UnityPlayer". playerCalls reads and clears that log, so
 * each assertion sees only the calls made since the previous read.
 */
package world.iskra.android.unity.plugin

import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.Window
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UnityPlayerAppcompatActivityTest {
    /**
     * The "unity" extra is the launch argument; the first test checks that it is still on the
     * activity's intent after setup.
     */
    private val controller =
        Robolectric.buildActivity(UnityPlayerAppcompatActivity::class.java, Intent().putExtra("unity", "-force-gles"))

    /** What reached the stand-in player since the last look. */
    private fun playerCalls(): List<String> =
        ShadowLog.getLogsForTag("UnityPlayer").map { it.msg }.also { ShadowLog.clear() }

    @Test
    fun `the activity hosts the player and relays its callbacks`() {
        // setup runs create, start and resume, so the only player call so far is "resume".
        val activity = controller.setup().get()
        // The player is the first child of the content view and should hold focus.
        val player = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as UnityPlayer
        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))
        assertSame(activity, UnityPlayer.currentActivity)
        assertTrue(player.isFocused)
        assertEquals("-force-gles", activity.intent.getStringExtra("unity"))
        assertEquals(listOf("resume"), playerCalls())

        controller.pause().resume()
        activity.onLowMemory()
        // Three memory signals are sent but only two lowMemory entries are expected, so one of
        // them is not forwarded to the player.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        activity.onConfigurationChanged(Configuration(activity.resources.configuration))
        activity.onWindowFocusChanged(false)
        assertEquals(
            listOf("pause", "resume", "lowMemory", "lowMemory", "configurationChanged", "windowFocusChanged false"),
            playerCalls()
        )

        val time = SystemClock.uptimeMillis()
        // This constructor builds an ACTION_MULTIPLE key event from a string. It and the down and
        // up events each count as one injected KeyEvent, and each handler returns true.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(time, "ab", 0, 0)))
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)))
        val motion = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        assertTrue(activity.onTouchEvent(motion))
        assertTrue(activity.onGenericMotionEvent(motion))
        // Three key events and two motion events are expected, each injected once, in dispatch
        // order.
        assertEquals(List(3) { "injectEvent KeyEvent" } + List(2) { "injectEvent MotionEvent" }, playerCalls())

        val newIntent = Intent().putExtra("unity", "-new")
        // The new intent replaces the activity's intent and is passed to the player as
        // "newIntent".
        controller.newIntent(newIntent)
        assertSame(newIntent, activity.intent)
        activity.onUnityPlayerUnloaded()
        // Unloading the player moves the task to the back; the activity is not finished.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        controller.pause().stop().destroy()
        // Outside multi-window, stop sends nothing to the player; only pause and destroy show up.
        assertEquals(listOf("newIntent", "pause", "destroy"), playerCalls())
    }

    @Test
    fun `in multi-window the player runs from start to stop`() {
        val activity = controller.setup().get()
        // Clears the "resume" from setup so that the assertions below start empty.
        playerCalls()
        shadowOf(activity).setInMultiWindowMode(true)
        controller.pause()
        // In multi-window, onPause leaves the player running.
        assertEquals(emptyList<String>(), playerCalls())
        controller.stop()
        // The pause comes at onStop instead.
        assertEquals(listOf("pause"), playerCalls())
        controller.restart().resume()
        // Restart and resume together give exactly one "resume".
        assertEquals(listOf("resume"), playerCalls())

        // Entering multi-window while paused resumes the player at onResume.
        shadowOf(activity).setInMultiWindowMode(false)
        // Out of multi-window, this pause reaches the player at onPause.
        controller.pause()
        shadowOf(activity).setInMultiWindowMode(true)
        controller.resume()
        // The second entry shows that switching into multi-window between pause and resume still
        // resumes the player.
        assertEquals(listOf("pause", "resume"), playerCalls())
    }
}
