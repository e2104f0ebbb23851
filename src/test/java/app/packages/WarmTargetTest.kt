/*
 * Checks that the entry URL from WarmTarget leads LiveVersionInfo.from to a manifest giving
 * version 1.0.0 with code 1.
 */
package app.packages

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import runtime.LiveVersionInfo

@RunWith(RobolectricTestRunner::class)
class WarmTargetTest {
    @Test
    fun entryYieldsVersionFromItsManifest() {
        val context = RuntimeEnvironment.getApplication()
        // Only entryUrl is used from this WarmTarget; the two lambdas take no part in the check.
        val entry = WarmTarget(context, { "" }, {}).entryUrl()
        val info = LiveVersionInfo.from(context, entry)
        assertEquals("1.0.0" to 1L, info.h5Version to info.h5VersionCode)
    }
}
