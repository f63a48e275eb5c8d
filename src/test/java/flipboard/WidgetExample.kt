/*
 * Prints the widgets' texts rather than asserting them, so the run shows how the medium and small
 * providers render the same saved section, step by step. Each provider gets a shadow widget that
 * starts on the loading layout. The inherited until and settle helpers hold back each printout
 * until both widgets have left that layout and finished their image loads.
 */
package flipboard

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.service.Section
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetSmall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: as a launcher would, places both widgets of a signed-in user against the
 * server stand-in, prints what they show, then presses next and previous. Not in the default run.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetExample : FlapTest() {
    @Test
    fun placeWidgetsAndStepThroughThem() {
        val launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        Section("sections/technology", "topic", "Technology", "news", null, false).save()
        // The ids keep the medium-then-small order of this list, so each printout shows the medium
        // widget's line before the small one's.
        val ids = listOf(FlipboardWidgetMedium::class.java, FlipboardWidgetSmall::class.java).map { launcher.createWidget(it, R.layout.appwidget_loading) }

        // mapNotNull drops text views a layout lacks and the filter drops empty texts, so a widget
        // with no author view and an empty referrer prints only its title.
        fun print(step: String) = ids.forEach { id ->
            val shown = listOf(R.id.widget_title, R.id.widget_author, R.id.widget_referrer).mapNotNull { launcher.getViewFor(id).findViewById<TextView>(it)?.text }
            println("$step, ${launcher.getAppWidgetProviderFor(id).javaClass.simpleName}: ${shown.filter { it.isNotEmpty() }.joinToString(" | ")}")
        }
        // Both widgets must have swapped the loading layout for one with a title view; until fails
        // the test after 1000 rounds of about 10 ms each.
        until { ids.all { launcher.getViewFor(it).findViewById<View>(R.id.widget_title) != null } }
        // Lets image loads queued by the first render finish, so the first printout shows the
        // settled layout.
        settle()
        print("Placed")
        for ((step, button) in listOf("Next" to R.id.widget_chevron_next, "Previous" to R.id.widget_chevron_previous)) {
            // Both widgets are clicked before a single settle, so they step together and each
            // printout shows them at the same step.
            ids.forEach { launcher.getViewFor(it).findViewById<View>(button).performClick() }
            settle()
            print(step)
        }
    }
}
