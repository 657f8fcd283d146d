package example

import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess

/**
 * Runs ExampleActivity under Robolectric, the Android host here, for the media id or URL given:
 * `ExampleLauncherKt <id|url> [type]`, with -Dplatform.base.url pointing at the platform stand-in.
 */
fun main(args: Array<String>) {
    // The SDK's HTTP client logs every request and body; the example prints the player's events.
    okHttpLogger.level = Level.OFF
    // With no argument the media is empty, which does not start with "http", so ExampleRun passes
    // it as the id extra.
    System.setProperty("example.media", args.firstOrNull() ?: "")
    System.setProperty("example.type", args.getOrNull(1) ?: "video")
    // JUnitCore builds ExampleRun itself with no arguments, so the media and type travel as system
    // properties.
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Held in a top-level val because java.util.logging keeps loggers only weakly; a collected logger
 * would lose the OFF level.
 */
private val okHttpLogger = Logger.getLogger("okhttp3.OkHttpClient")

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val media = System.getProperty("example.media")
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra("type", System.getProperty("example.type"))
        if (media.startsWith("http")) intent.putExtra("src", media) else intent.putExtra("id", media)
        val controller = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val activity = controller.get()

        // Without example.seconds the wait is 15 s, a deadline 15,000 ms ahead; a non-numeric
        // value throws NumberFormatException.
        val deadline = System.currentTimeMillis() + (System.getProperty("example.seconds") ?: "15").toLong() * 1000
        while (System.currentTimeMillis() < deadline &&
            activity.events.none { it == "onEnd" || it.startsWith("onError") }
        ) {
            // Work posted to the main looper, such as player callbacks and coroutine delays, runs
            // only while Robolectric idles it; each pass advances it 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // The real sleep gives the player's background threads time between passes.
            Thread.sleep(5)
        }
        controller.pause().stop().destroy()
        // The collectors post their last batch from background threads.
        Thread.sleep(1000)

        // Without platform.base.url the run ends here and counts as passed.
        val base = System.getProperty("platform.base.url")?.trimEnd('/') ?: return
        println("intake: " + URL("$base/inbound/v1/event/register/").readText())
        println("konodrac: " + URL("$base/trackcl").readText())
    }
}
