/*
 * Keeps home-screen widgets that show one section in step with that section's feed. If the user
 * store is ready, construction subscribes to the section's fetch events and its load observable,
 * and starts a forced refresh. While loading, the matching widgets are switched to a loading
 * layout. When a full fetch ends or the load completes, the updater rebuilds its list of eligible
 * items and broadcasts an update to the medium and small widget providers whose widgets map to
 * this section. Subscriptions stay active until unsubscribeAll is called.
 */
package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import rx.Subscription
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FeedItemFilter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.toolbox.rx.ObserverAdapter

class SectionWidgetUpdater(val context: Context, var section: Section) {

    /**
     * Set by the first FetchStart and cleared after the next full FetchEnd, so only that update
     * asks widgets to refresh their images.
     */
    var pendingRefresh = false
    val log = FlipboardWidgetManager.getInstance().log

    private val subscriptions = mutableListOf<Subscription>()
    var items: List<FeedItem> = listOf()

    init {
        // When the store is not ready, nothing is subscribed and items stays empty.
        if (FlipboardManager.instance.userStore().isReady()) {
            //Will load section in background, and update widgets when new data arrives
            subscriptions.add(section.itemEventBus.events().doOnNext({ sectionEvent ->
                if (sectionEvent is Section.SectionEvent.FetchStart) {
                    if (!pendingRefresh) {
                        //first fetch start
                        pendingRefresh = true
                    }
                } else if (sectionEvent is Section.SectionEvent.FetchEnd) {
                    // Load-more fetches are skipped, so paging never rebuilds the widget items or
                    // sends updates.
                    if (!sectionEvent.isLoadMore) {
                        log.info("widgetSection, %s", "fetch end")
                        // Extract and store the eligible items
                        items = getSectionItems(this)

                        // Refresh the widgets showing this section
                        refreshWidgets(this, pendingRefresh)
                        pendingRefresh = false
                    }
                }
            }).subscribe(ObserverAdapter()))

            SectionRefresher.refresh(section, true)
            subscriptions.add(section.loadObservable().doOnSubscribe({
                // Prevent showing old items while we're refreshing.
                AppWidgetManager.getInstance(context).updateAppWidget(FlipboardWidgetManager.getInstance().getAllWidgetIds().filter { id -> FlipboardWidgetManager.getInstance().getWidgetSectionId(
                        context,
                        id
                ) == section.info.remoteid }.toIntArray(),
                        RemoteViews(context.packageName, R.layout.appwidget_loading))
            }).doOnCompleted({
                // Extract and store the eligible items if none were stored yet
                if (items.isEmpty()) items = getSectionItems(this)

                // Refresh the widgets showing this section
                refreshWidgets(this, false)
            }).subscribe(ObserverAdapter()))
        }
    }

    /**
     * Detaches both subscriptions made in init; an empty list, when the store was not ready, does
     * nothing.
     */
    fun unsubscribeAll() {
        subscriptions.forEach({ it.unsubscribe() })
    }

    companion object {

        /**
         * Groups are flattened: a group with three sub-items, one lacking an image, adds two items
         * and never the group itself, while an eligible group whose items is null is added as one
         * item.
         */
        fun getSectionItems(widgetUpdater: SectionWidgetUpdater): List<FeedItem> {
            val list = arrayListOf<FeedItem>()

            for (item in widgetUpdater.section.items) {
                if (isWidgetEligible(item)) {
                    val subItems = item.items
                    if (item.isGroup && subItems != null) {
                        list.addAll(subItems.filter { isWidgetEligible(it) })
                    } else {
                        list.add(item)
                    }
                }
            }

            return list
        }

        /**
         * An item counts only if every check passes: valid, not hidden, not a storyboard or album,
         * nsfw equal to 0, and an available image.
         */
        private fun isWidgetEligible(item: FeedItem): Boolean {
            return FeedItemFilter.isValid(item)
                    && !FlipboardManager.instance.userStore().isHidden(item)
                    && !item.isStoryBoard
                    && !item.isAlbum
                    && item.nsfw == 0
                    && item.availableImage != null
        }

        fun refreshWidgets(widgetSection:SectionWidgetUpdater, shouldRefreshImage: Boolean) {
            widgetSection.sendWidgetUpdate(FlipboardWidgetMedium::class.java, shouldRefreshImage)
            widgetSection.sendWidgetUpdate(FlipboardWidgetSmall::class.java, shouldRefreshImage)
        }
    }

    /**
     * Only widgets of provider class c whose stored section id equals this section's remoteid are
     * targeted, and no broadcast is sent when none match.
     */
    private fun sendWidgetUpdate(c: Class<*>, shouldRefreshImage: Boolean) {
        val allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, c.name))
        val filteredWidgets = allWidgetIds.filter { id -> FlipboardWidgetManager.getInstance().getWidgetSectionId(
                context,
                id
        ) == section.info.remoteid }
        val ids = filteredWidgets.toIntArray()
        if (ids.isNotEmpty()) {
            val intent = Intent(context, c)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            // The custom action marks an update that should also reload images, while the standard
            // update action does not.
            intent.action = if (shouldRefreshImage) "action_widget_refresh" else AppWidgetManager.ACTION_APPWIDGET_UPDATE
            context.sendBroadcast(intent)
        }
    }
}
