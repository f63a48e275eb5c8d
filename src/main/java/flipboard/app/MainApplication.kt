package flipboard.app

import android.app.Application
import android.content.Context
import flipboard.service.FlipboardManager
import flipboard.widget.FlipboardWidgetManager

/**
 * Starts the app: its manager and its widget manager, made as soon as the application has its
 * context, before any receiver is made (a widget provider reads the widget manager when made).
 */
class MainApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        FlipboardManager(this)
        FlipboardWidgetManager(this)
    }
}
