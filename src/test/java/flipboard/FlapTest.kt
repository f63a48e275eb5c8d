package flipboard

import flipboard.service.FlipboardManager
import flipboard.stubs.FlapServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** Runs the app against the server stand-in, signed in as user 42. */
abstract class FlapTest {
    val server = FlapServer()
    val manager get() = FlipboardManager.instance

    @Before
    fun pointAppAtServer() {
        manager.preferences().edit().putString("server_baseurl", server.baseUrl).putString("uid", "42").commit()
    }

    @After
    fun stopServer() = server.close()

    /** Idles the main looper until the condition holds. */
    fun until(condition: () -> Boolean) {
        repeat(1000) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
}
