/*
 * Stand-in for the Android host: launches ReceiverActivity under Robolectric, with the link of the
 * setting app.link as the launch intent's data when given, routes the app's log to stdout, keeps the
 * main looper running in step with real time until it is stopped or app.seconds have passed, and
 * prints what the screen's text views say whenever that changes. The normal test run skips it.
 */
package pro.zalvidor.screencast.launcher

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pro.zalvidor.screencast.tv.android.ReceiverActivity

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        val link = System.getProperty("app.link").orEmpty()
        val seconds = System.getProperty("app.seconds")?.toLongOrNull() ?: 0L
        val intent = if (link.isBlank()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val controller = Robolectric.buildActivity(ReceiverActivity::class.java, intent).setup()
        val activity = controller.get()
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        var shown = ""
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && !activity.isFinishing) {
            Thread.sleep(50)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            val screen = texts(activity.window.decorView).joinToString(" | ")
            if (screen != shown) {
                println("screen: $screen")
                shown = screen
            }
        }
        controller.pause().stop().destroy()
    }
}

/** What the shown text views say, in screen order, empty ones left out. */
fun texts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
