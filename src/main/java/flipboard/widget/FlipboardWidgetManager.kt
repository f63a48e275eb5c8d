/*
 * When the user's sections change, the manager broadcasts ACTION_APPWIDGET_UPDATE with each
 * provider's current widget ids. It resolves each widget id to a section through the widget
 * preferences, falling back to the user's first section. MainApplication creates it, which
 * publishes it for getInstance.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.Log

/**
 * Holds the widgets' state: one SectionWidgetUpdater per section shown, and the sections observer.
 */
class FlipboardWidgetManager(val context: Context) {
    val log = Log("widget")
    var needsSectionsObserver = true
    private val updaters = mutableMapOf<String, SectionWidgetUpdater>()
    private val providers = listOf(FlipboardWidgetMedium::class.java, FlipboardWidgetSmall::class.java)

    /** On a change of the user's sections, both providers update all their widgets. */
    val sectionsObserver = object : ObserverAdapter<Section>() {
        override fun onNext(t: Section) {
            for (provider in providers) {
                // An explicit intent to the provider class, so only that provider's receiver gets
                // it; an empty id array is still sent.
                val intent = Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                context.sendBroadcast(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds(provider)))
            }
        }
    }

    init {
        instance = this
    }

    fun getSectionWidgetUpdater(context: Context, id: Int): SectionWidgetUpdater {
        val user = FlipboardManager.instance.userStore()
        // Falls back to the user's first section when the stored one is missing or no longer
        // followed; with no sections at all, first() throws NoSuchElementException.
        val section = getWidgetSectionId(context, id)?.let { user.findSection(it) } ?: user.sections.first()
        return updaters.getOrPut(section.remoteId()) { SectionWidgetUpdater(context, section) }
    }

    /** The section the widget was set to, else the user's first. */
    fun getWidgetSectionId(context: Context, id: Int): String? =
        getPreferences(context).getString(id.toString() + "Section", null)
            ?: FlipboardManager.instance.userStore().sections.firstOrNull()?.remoteId()

    /**
     * Concatenates the two providers' id arrays in list order, medium ids first.
     */
    fun getAllWidgetIds(): IntArray = providers.map { widgetIds(it) }.reduce(IntArray::plus)

    /** Drops, unsubscribed, the updaters of sections that no remaining widget shows. */
    fun removeWidgets(context: Context, ids: IntArray) {
        // These are the sections still shown by widgets outside ids; a widget with no stored
        // section counts as the user's first section, or null.
        val shown = getAllWidgetIds().filter { it !in ids }.map { getWidgetSectionId(context, it) }
        val unused = updaters.keys.filter { it !in shown }
        // Iterates a separate list of keys, so removing entries from the map cannot disturb the
        // loop.
        unused.forEach { updaters.remove(it)?.unsubscribeAll() }
    }

    private fun widgetIds(provider: Class<*>) = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, provider))

    companion object {
        private lateinit var instance: FlipboardWidgetManager

        fun getInstance() = instance

        fun getPreferences(context: Context): SharedPreferences = context.getSharedPreferences("widget_preferences", Context.MODE_PRIVATE)
    }
}
