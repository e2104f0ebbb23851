package com.zb.live.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import app.bridge.markNetworkValidated
import app.system.ImagePickerActivity
import com.zb.live.sdk.LiveContainerActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import stubs.page.PageStandIn
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start command: runs the example host app under Robolectric ([StartRun]).
 * args[0]: the page's call file; args[1]: where the screenshot goes.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        // The paths travel as system properties because JUnitCore creates StartRun itself and
        // passes it no arguments.
        System.setProperty("start.calls", args.getOrElse(0) { "stubs/page/calls.txt" })
        System.setProperty("start.screenshot", args.getOrElse(1) { "target/start/container.png" })
        // The exit code is 0 only when every test in StartRun passed; each failure's trace is
        // printed first.
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { println("start failed: ${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * The host app on Robolectric, with the backend stand-in running: the host opens the container, the
 * page stand-in sends its calls, then the container's window is saved as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PageStandIn::class], qualifiers = "w360dp-h640dp")
class StartRun {
    @Test
    fun start() = BackendStandIn.start().use { backend ->
        println("backend stand-in: ${backend.baseUrls[0]}")
        // The device is online, and its system picker answers the SDK.
        markNetworkValidated(RuntimeEnvironment.getApplication())
        // Set before the host and container are built, so an image request raised while the page's
        // calls run can be answered.
        PageStandIn.device = ::answerImagePicker
        val seed = Intent().putExtra(HostActivity.EXTRA_SEED_DOMAIN, backend.baseUrls[0])
        val host = Robolectric.buildActivity(HostActivity::class.java, seed).setup().get()
        // Robolectric does not launch started activities, so the container is built by hand from
        // the Intent the host started.
        val opened = shadowOf(host).nextStartedActivity ?: error("the host opened no container")
        val container = Robolectric.buildActivity(LiveContainerActivity::class.java, opened).setup().get()
        PageStandIn.run(File(System.getProperty("start.calls")))
        val window = container.window.decorView
        // The decor view's size comes from the w360dp-h640dp qualifiers; a zero width or height
        // would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.screenshot")).absoluteFile.apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    /** The system picker: answers the SDK's image request (GET_CONTENT) with a photo it makes. */
    private fun answerImagePicker() {
        val app = RuntimeEnvironment.getApplication()
        // Peeked rather than taken, so a started activity that is not the picker stays queued for
        // others.
        val started = shadowOf(app).peekNextStartedActivity() ?: return
        if (started.component?.className != ImagePickerActivity::class.java.name) return
        shadowOf(app).nextStartedActivity
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, started).setup().get()
        val photo = File(app.cacheDir, "photo.jpg")
        val bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(70, 130, 180)) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The picker's own GET_CONTENT request is answered with RESULT_OK and the photo's file
        // URI.
        val request = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }
}
