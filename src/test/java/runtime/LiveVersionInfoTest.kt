package runtime

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveVersionInfoTest {
    @Test
    fun loadFromEntryReadsTheManifestBesideAFileEntry() {
        val dir = Files.createTempDirectory("h5").toFile()
        File(dir, "index.html").writeText("<html></html>")
        File(dir, "manifest.json").writeText("""{"version":"2.3.0","versionCode":23}""")
        val info = LiveVersionInfo.from(
            RuntimeEnvironment.getApplication(), "file://${dir.path}/index.html")
        // 1.6.1 is the SDK's own version; 2.3.0 and 23 come from the manifest.
        assertEquals(LiveVersionInfo("1.6.1", "2.3.0", 23L), info)
        assertEquals("SDK 1.6.1 · H5 2.3.0 (23)", info.toDisplayString())
        // Without a manifest (or off file://) the H5 version stays empty.
        val none = LiveVersionInfo.from(
            RuntimeEnvironment.getApplication(), "file://${dir.path}/missing/index.html")
        // With no manifest, the H5 version is an empty string and the code is 0.
        assertEquals(LiveVersionInfo("1.6.1", "", 0L), none)
    }
}
