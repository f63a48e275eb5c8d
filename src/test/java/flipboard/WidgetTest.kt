/*
 * Robolectric tests of the medium and small widget providers, run through the shadow
 * AppWidgetManager against the FlapServer that FlapTest sets up with user 42. The helpers model a
 * launcher. Broadcasts go explicitly to one provider class, and each helper then idles the main
 * looper and reads the result back from the widget preferences, the rendered views or the next
 * started activity intent. The expected titles, item ids, pixels and request counts all come from
 * the server's data file. Most tests must save a section before the widgets have anything but the
 * sample to show.
 */
package flipboard

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.IntentExtras
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetSmall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetTest : FlapTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private val prefs get() = FlipboardWidgetManager.getPreferences(app)
    /**
     * Title of the first eligible item of the technology section in the server data; show and
     * several tests wait for it as the sign that the section has loaded.
     */
    private val chips = "Chips get smaller"

    /**
     * Each call builds a new Section; saving it is what makes placed widgets load, as the sign-in
     * test shows.
     */
    private fun technology() = Section("sections/technology", "topic", "Technology", "news", null, false)

    private fun <V : View> view(id: Int, viewId: Int): V? = widgets.getViewFor(id).findViewById(viewId)

    private fun text(id: Int, viewId: Int) = view<TextView>(id, viewId)?.text?.toString()

    /**
     * Reads the top-left pixel. It throws if the view is missing or its drawable is not a
     * BitmapDrawable.
     */
    private fun pixel(id: Int, viewId: Int) = (view<ImageView>(id, viewId)!!.drawable as BitmapDrawable).bitmap.getPixel(0, 0)

    /**
     * Places the widget on the sample layout, waits for the loaded title, then settles so images
     * are in place before anything is asserted.
     */
    private fun show(provider: Class<out AppWidgetProvider>): Int {
        val id = widgets.createWidget(provider, R.layout.widget_sample)
        until { text(id, R.id.widget_title) == chips }
        settle()
        return id
    }

    /** Clicks the view and returns the activity intent it started. */
    private fun click(id: Int, viewId: Int): Intent {
        view<View>(id, viewId)!!.performClick()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Both id extras are set because AppWidgetProvider reads the ids array for update broadcasts,
     * and the single id (with the options bundle) for deleted and options-changed ones. The result
     * is the widget's stored item id, or null once it has been removed.
     */
    private fun send(id: Int, action: String, provider: Class<*> = FlipboardWidgetSmall::class.java, options: Bundle? = null): String? {
        val intent = Intent(app, provider).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        app.sendBroadcast(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        // Runs the receiver before the preference is read; without this, send would return the
        // previous item id.
        ShadowLooper.idleMainLooper()
        return prefs.getString("${id}ItemId", null)
    }

    /** Resizes the widget and returns the size its logo click reports. */
    private fun resize(id: Int, width: Int, height: Int): String? {
        val options = Bundle()
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        // Records the options with the manager and also sends them in the broadcast below. The
        // broadcast always goes to the medium provider, so only medium widgets should be resized
        // with this.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
        send(id, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, FlipboardWidgetMedium::class.java, options)
        settle()
        return click(id, R.id.widget_logo).getStringExtra(IntentExtras.EXTRA_WIDGET_SIZE)
    }

    @Test
    fun widgetShowsFirstEligibleItemAndOpensIt() {
        technology().save()
        val id = show(FlipboardWidgetMedium::class.java)
        // A size of 400 by 450 resolves to large, the size whose layout has the plus list asserted
        // below.
        resize(id, 400, 450)

        assertEquals("Ada, example.com", text(id, R.id.widget_author))
        assertTrue(text(id, R.id.widget_referrer)!!.startsWith("Shared by Grace, "))
        assertEquals("Ada\nLinus\nKen\nMargaret\nand more", text(id, R.id.widget_plus_list))
        assertEquals(0xFF2196F3.toInt(), pixel(id, R.id.widget_background_image))
        assertEquals(0xFF4CAF50.toInt(), pixel(id, R.id.widget_avatar))
        val item = click(id, R.id.widget)
        assertEquals(LaunchActivity::class.java.name, item.component!!.className)
        // The extras are compared as strings, so the Boolean flag for opened from widget appears
        // as "true".
        assertEquals(listOf("chips", "sections/technology", "large", "main", "true"),
            listOf("extra_item_id", "extra_section_id", IntentExtras.EXTRA_WIDGET_SIZE, IntentExtras.EXTRA_WIDGET_ELEMENT, "extra_opened_from_widget").map { item.extras!!.get(it).toString() })
        val launch = click(id, R.id.widget_logo)
        assertEquals(listOf(LaunchActivity::class.java.name, "widget", "logo"),
            listOf(launch.component!!.className, launch.getStringExtra("launch_from"), launch.getStringExtra(IntentExtras.EXTRA_WIDGET_ELEMENT)))
    }

    @Test
    fun loadingLayoutShowsWhileSectionRefreshes() {
        technology().save()
        val id = widgets.createWidget(FlipboardWidgetSmall::class.java, R.layout.widget_sample)
        // Before the looper idles, the root view is still the loading TextView itself, which the
        // cast relies on.
        assertEquals(app.getString(R.string.widget_loading), (widgets.getViewFor(id) as TextView).text.toString())
        until { text(id, R.id.widget_title) == chips }
    }

    @Test
    fun failedFeedIsNotFetchedAgainByTheWidgetsItUpdates() {
        // The server data has no section with this id, so its /v1/feed answer is the 404 error
        // body, which the app reports through ErrorReporter.
        Section("sections/gone", "topic", "Gone", "news", null, false).save()
        widgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.widget_sample)
        // Requests are recorded as path, question mark, query, so this prefix matches feed calls
        // with or without a query.
        val feeds = { server.requests.count { it.startsWith("/v1/feed?") } }
        until { logged("ErrorReporter").isNotEmpty() }
        // Twenty settle rounds before and after the count give a retry time to happen; an equal
        // count shows no widget fetched the failed feed again.
        repeat(20) { settle(); Thread.sleep(10) }
        val fetched = feeds()
        repeat(20) { settle(); Thread.sleep(10) }
        assertEquals(fetched, feeds())
    }

    @Test
    fun sampleUntilSignedInWithSectionThenSavedSectionUpdatesWidgets() {
        val medium = widgets.createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_loading)
        val small = widgets.createWidget(FlipboardWidgetSmall::class.java, R.layout.appwidget_loading)
        assertEquals(app.getString(R.string.widget_sample), text(medium, R.id.widget))
        val sample = click(small, R.id.widget)
        assertEquals(listOf(LaunchActivity::class.java.name, "sample"), listOf(sample.component!!.className, sample.getStringExtra(IntentExtras.EXTRA_WIDGET_ELEMENT)))
        // Two widgets are placed, yet the sections observer is expected to be added just once.
        assertEquals(1, logged("widget").count { it == "addSectionsObserver" })

        technology().save()
        until { text(medium, R.id.widget_title) == chips && text(small, R.id.widget_title) == chips }

        // The test expects uid "0" with a saved section to send both widgets back to the sample.
        manager.preferences().edit().putString("uid", "0").commit()
        technology().save()
        until { text(medium, R.id.widget) == app.getString(R.string.widget_sample) && text(small, R.id.widget) == app.getString(R.string.widget_sample) }
    }

    @Test
    fun chevronsStepThroughVisibleItemsAndStopAtEndsAndRefreshGoesBackToFirst() {
        // The item "linux" is hidden, so none of the ids expected below includes it.
        manager.preferences().edit().putStringSet("hidden_item_ids", setOf("linux")).commit()
        technology().save()
        val id = show(FlipboardWidgetSmall::class.java)

        // Stepping back from the first item keeps "chips"; the update counter is 0 at this point.
        assertEquals("chips", send(id, "action_previous_item"))
        assertEquals(0, prefs.getInt("pref_widget_updates", -1))
        prefs.edit().putInt("pref_widget_updates", 3).commit()
        view<View>(id, R.id.widget_chevron_next)!!.performClick()
        settle()
        assertEquals("Pipes explained", text(id, R.id.widget_title))
        assertEquals(R.drawable.background_pattern, shadowOf(view<ImageView>(id, R.id.widget_background_image)!!.drawable).createdFromResId)
        // The fourth next still gives "c", so stepping stops at the last visible item. The counter
        // set to 3 above is unchanged afterwards, so chevron steps do not touch it.
        assertEquals(listOf("apollo", "clu", "c", "c"), (1..4).map { send(id, "action_next_item") })
        assertEquals(3, prefs.getInt("pref_widget_updates", -1))
        // Refresh goes back to the first visible item.
        assertEquals("chips", send(id, "action_widget_refresh"))
    }

    @Test
    fun resizeRendersAtResolvedSize() {
        technology().save()
        val id = show(FlipboardWidgetMedium::class.java)

        // Traced sizes: 250 by 100 resolves to small, while 250 by 150 and 320 by 250 resolve to
        // medium, which has no plus list.
        assertEquals(listOf("small", "medium", "medium"), listOf(resize(id, 250, 100), resize(id, 250, 150), resize(id, 320, 250)))
        assertNull(view(id, R.id.widget_plus_list))
        assertEquals("large", resize(id, 400, 450))
        assertTrue(text(id, R.id.widget_plus_list)!!.isNotEmpty())
    }

    @Test
    fun deletingWidgetClearsItsPreferencesAndDropsItsUpdater() {
        technology().save()
        val id = show(FlipboardWidgetMedium::class.java)
        // The section preference is written by hand, so the test can check that deletion removes
        // it.
        prefs.edit().putString("${id}Section", "sections/technology").commit()
        val updater = FlipboardWidgetManager.getInstance().getSectionWidgetUpdater(app, id)

        send(id, AppWidgetManager.ACTION_APPWIDGET_DELETED, FlipboardWidgetMedium::class.java)

        assertFalse(prefs.contains("${id}Section") || prefs.contains("${id}ItemId"))
        // After deletion the manager hands out a new updater for the same id, which shows the old
        // one was dropped.
        assertNotSame(updater, FlipboardWidgetManager.getInstance().getSectionWidgetUpdater(app, id))
    }
}
