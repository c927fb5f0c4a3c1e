/*
 * Runs the app under Robolectric as a single JUnit test. It builds and sets up the package's
 * launch activity, then builds the first activity that one started. It idles the main looper for
 * about a second and prints the text of every visible TextView under that second screen's window.
 * main runs the test through JUnitCore and turns its outcome into the exit code.
 */
package host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * Starts the app in its host here, Robolectric: launches the manifest's launcher activity, follows
 * it to the screen it opens, and prints the texts that screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(activity(launcher.component!!.className), launcher).setup().get()
        // The first activity the splash started during its setup; if it started none, this is null
        // and the next line throws.
        val next = shadowOf(splash).nextStartedActivity
        val screen = Robolectric.buildActivity(activity(next.component!!.className), next).setup().get()
        // Lets the screen's background loads finish.
        repeat(50) {
            // idle runs everything queued on the paused main looper, and the sleep gives
            // background threads time to post more, so 50 rounds of 20 ms allow about one second.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("${screen.javaClass.name} shows:")
        texts(screen.window.decorView).forEach { println("  $it") }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activity(name: String) = Class.forName(name) as Class<Activity>

    /**
     * Walks depth first in child order; an invisible or gone view hides its whole subtree, and any
     * TextView subclass, such as a Button, counts as text.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // Exit code 1 when any test failed, after the traces above are printed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
