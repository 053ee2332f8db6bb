// The start (README: `mvn -q surefire:test -Dtest=StartApp`). The app's host is Android; here Robolectric
// stands in for the device. It starts the backend stand-in (which points the app's settings at itself),
// launches the manifest's launcher activity as Android would, follows where each screen routes, and
// prints the screen it lands on: the activity and its visible texts.
package com.example.dwd.backend

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        println("Backend stand-in at ${Backend.start()}")
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            println("Opened ${screen.simpleName}")
            intent = nextScreen(activity) ?: break
        }
    }

    // Lets a screen's timers and server calls run; the screen it starts, or null when it stays
    private fun nextScreen(activity: Activity): android.content.Intent? {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(100))
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        println("Landed on ${activity.javaClass.simpleName}:")
        printTexts(activity.window.decorView)
        return null
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifEmpty { view.hint?.let { "[$it]" } ?: "" }
            if (text.isNotBlank()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
