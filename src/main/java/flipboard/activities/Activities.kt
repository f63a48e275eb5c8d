/*
 * Activities extending IntentExtras get a string lifecycle stream that a BehaviorSubject feeds and
 * an RxLifecycle LifecycleProvider exposes. bindToLifecycle and bindUntilEvent end bound
 * subscriptions when the matching event arrives, and the only event ever pushed is DESTROY.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.LifecycleTransformer
import com.trello.rxlifecycle.RxLifecycle
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * The app's base Activity: the widget intent extras, and a lifecycle that ends at onDestroy.
 */
open class IntentExtras : Activity() {
    /**
     * Because this is a BehaviorSubject, it replays the last event to late subscribers, so a
     * binding made after destruction ends at once.
     */
    private val lifecycle = BehaviorSubject.create<String>()

    private val lifecycleProvider = object : LifecycleProvider<String> {
        override fun lifecycle(): Observable<String> = lifecycle.asObservable()

        override fun <T> bindUntilEvent(event: String): LifecycleTransformer<T> = RxLifecycle.bindUntilEvent(lifecycle, event)

        override fun <T> bindToLifecycle(): LifecycleTransformer<T> = bindUntilEvent(DESTROY)
    }

    fun lifecycleProvider(): LifecycleProvider<String> = lifecycleProvider

    override fun onDestroy() {
        // The event is sent before super.onDestroy, so bound work is cut while the activity is
        // still intact.
        lifecycle.onNext(DESTROY)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_WIDGET_SIZE = "extra_widget_size"
        const val EXTRA_WIDGET_ELEMENT = "extra_widget_element"
        private const val DESTROY = "destroy"
    }
}

/** The launcher activity; widgets open it too. */
class LaunchActivity : IntentExtras() {
    companion object {
        fun createIntent(context: Context) = Intent(context, LaunchActivity::class.java)
    }
}
