/*
 * A Robolectric smoke test. It checks that the manifest's application is MainApplication, whose
 * early startup already published FlipboardManager with that application as context, and that
 * LaunchActivity can be set up and closed.
 */
package flipboard

import org.robolectric.RuntimeEnvironment
import flipboard.activities.LaunchActivity
import flipboard.app.MainApplication
import flipboard.service.FlipboardManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsFromItsManifestAndLaunchActivityOpens() {
        val app = RuntimeEnvironment.getApplication()
        assert(app is MainApplication)
        assertSame(app, FlipboardManager.instance.context)
        Robolectric.buildActivity(LaunchActivity::class.java).setup().use { assertNotNull(it.get()) }
    }
}
