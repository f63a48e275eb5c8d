package flipboard

import android.content.IntentFilter
import flipboard.service.FlipboardManager
import flap.FlapServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import rx.Observable

/** Runs the app against the server stand-in, signed in as user 42. */
abstract class FlapTest {
    val server = FlapServer()
    val manager get() = FlipboardManager.instance

    @Before
    fun pointAppAtServer() {
        manager.preferences().edit().putString("server_baseurl", server.baseUrl).putString("uid", "42").commit()
    }

    /** Robolectric also hands an explicit broadcast to the other receivers its action matches; Android does not. */
    @Before
    fun routeBroadcastsByComponentAlone() {
        val app = RuntimeEnvironment.getApplication()
        for (wrapper in shadowOf(app).registeredReceivers.toList()) {
            app.unregisterReceiver(wrapper.broadcastReceiver)
            app.registerReceiver(wrapper.broadcastReceiver, IntentFilter())
        }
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

    /** Waits until the widgets' pending image loads have ended and their layouts are applied. */
    fun settle() {
        ShadowLooper.idleMainLooper()
        Observable.just(0).subscribeOn(manager.getSchedulers().named("widget images")).toBlocking().single()
        ShadowLooper.idleMainLooper()
    }

    fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
}
