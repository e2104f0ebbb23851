/*
 * Tests UrlOpener with a starter lambda that starts the activity and records its intent in
 * started. copyText puts text on the clipboard. openUrl returns false when no activity resolves
 * the URL, and otherwise starts an ACTION_VIEW intent. pickImage starts ImagePickerActivity, which
 * asks for content with ACTION_GET_CONTENT, copies the chosen stream to a file and reports the
 * path; on cancel it reports null for both values and finishes.
 */
package app.system

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UrlOpenerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<Intent>()
    /**
     * The lambda records an intent only after startActivity returns, so an intent that failed to
     * start never appears here.
     */
    private val opener = UrlOpener(context) { context.startActivity(it); started += it }

    @Test
    fun copyTextPutsTextOnClipboard() {
        assertTrue(opener.copyText("room 42", "room"))
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("room 42", clip.getItemAt(0).text)
    }

    @Test
    fun openUrlStartsViewIntentOrAnswersFalse() {
        // With this on, Robolectric throws when no activity resolves an intent, and openUrl is
        // expected to answer false instead.
        shadowOf(context).checkActivities(true)
        assertFalse(opener.openUrl("nothing://here"))
        // Registering a browser for this https URL lets the next openUrl succeed.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://a.example/")),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertTrue(opener.openUrl("https://a.example/"))
        assertEquals(Intent.ACTION_VIEW to "https://a.example/", started.single().let { it.action to it.dataString })
    }

    @Test
    fun pickImageDeliversCopiedFile() {
        var result: Pair<String?, String?>? = null
        opener.pickImage { path, err -> result = path to err }
        // The one intent pickImage started is used to build the picker activity.
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, started.single()).setup().get()
        val uri = Uri.parse("content://gallery.example/picked/1")
        // Three bytes are registered for the picked URI; after the OK result, the reported file
        // must hold exactly those bytes.
        shadowOf(picker.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        val (path, err) = result!!
        assertEquals(null, err)
        assertEquals(listOf<Byte>(1, 2, 3), File(path!!).readBytes().toList())
    }

    @Test
    fun pickImageReportsCancel() {
        var result: Pair<String?, String?>? = null
        opener.pickImage { path, err -> result = path to err }
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, started.single()).setup().get()
        // A cancelled result with no data yields a null path and a null error, and the picker
        // finishes.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null to null, result)
        assertTrue(picker.isFinishing)
    }
}
