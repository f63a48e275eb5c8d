/*
 * Renders home-screen widgets that each show one feed item from a section, and lets the user step
 * through items with previous and next buttons. onReceive turns the custom previous, next and
 * refresh actions into an item offset and a refresh flag. It then rewrites the action to a
 * standard update so the base class calls onUpdate in the same call, and those two fields carry
 * the state across. onUpdate uses pickItem to choose and persist the item, fills the layout from a
 * subclass, wires the tap targets and loads both images in the background before pushing the
 * layout. When the user store is not ready or is sample-only, a static sample layout is shown
 * instead.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import rx.Observable

import flipboard.activities.IntentExtras
import flipboard.activities.LaunchActivity
import flipboard.model.FeedItem
import flipboard.app.R as AppResources
import flipboard.service.FlipboardManager
import flipboard.toolbox.TextFormat
import flipboard.toolbox.UrlUtil
import flipboard.toolbox.rx.SimpleSubscriber
import flipboard.util.ImageLoader
import flipboard.util.IntentFactory
import flipboard.util.Log

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Subclasses supply only the two RemoteViews layouts; all item selection, text, images and click
 * wiring happen here, so the view ids used below must exist in every layout a subclass returns.
 */
abstract class BaseWidgetProvider : AppWidgetProvider() {

    /**
     * Chosen per widget by resolveSize from the host's reported minimum size, and reported to
     * activities through getSizeName, which sends both Medium and MedLarge as "medium".
     */
    enum class WidgetSize {
        Small,
        Medium,
        MedLarge,
        Large,
    }

    private val log: Log = FlipboardWidgetManager.getInstance().log

    /**
     * Step applied to the stored item's index in pickItem: -1 for previous, 1 for next, 0
     * otherwise. It must be set before super.onReceive, which is what reaches onUpdate.
     */
    private var itemOffset = 0
    /**
     * Set by a refresh broadcast and reset to false after the item loop in the signed-in path of
     * onUpdate.
     */
    private var refreshRequested = false

    override fun onReceive(context: Context, intent: Intent) {
        log.info("onReceived, %s", intent)
        val action = intent.action
        // Broadcasts with any other action skip this block and go straight to the base class
        // unchanged.
        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || action == "action_next_item" ||
                action == "action_previous_item" || action == "action_widget_refresh") {
            if (action == "action_widget_refresh") {
                refreshRequested = true
            }

            itemOffset = when (action) {
                "action_previous_item" -> -1
                "action_next_item" -> 1
                else -> 0
            }

            // AppWidgetProvider dispatches ACTION_APPWIDGET_UPDATE to onUpdate using the
            // EXTRA_APPWIDGET_IDS array, which is why the previous and next intents built in
            // onUpdate carry that extra.
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

            if (itemOffset != 0) {
                val widgetManager = FlipboardWidgetManager.getInstance()
                if (FlipboardManager.instance.userStore().isReady()) {
                    // Written only when the key is absent, so an existing value is never
                    // overwritten by a navigation tap.
                    if (!FlipboardWidgetManager.getPreferences(widgetManager.context).contains("pref_widget_updates")) {
                        IntentFactory.setPreference(widgetManager.context, 0, "pref_widget_updates")
                    }
                }
            }
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Signed-in path: each widget shows a real item. Otherwise the else branch shows the
        // sample layout.
        if (FlipboardManager.instance.userStore().isReady() && !FlipboardManager.instance.userStore().isSampleOnly()) {
            for (appWidgetId in appWidgetIds) {
                val sectionWidgetUpdater = FlipboardWidgetManager.getInstance().getSectionWidgetUpdater(context, appWidgetId)
                if (refreshRequested) {
                    // An empty stored id makes pickItem find no index and fall back to index 0, so
                    // a refresh restarts at the first item.
                    FlipboardWidgetManager.getPreferences(context).edit().putString(appWidgetId.toString() + "ItemId", "").apply()
                }

                // Null only when the section has no items; that widget then keeps whatever it
                // showed before.
                val item = pickItem(context, sectionWidgetUpdater, appWidgetId)
                if (item != null) {
                    val size = resolveSize(appWidgetManager, appWidgetId)

                    val renderItemIntent = IntentFactory.createItemIntent(context, item.id, sectionWidgetUpdater.section.info.remoteid, false, false, "widget")
                    // A time-based action makes this intent differ from earlier ones under
                    // Intent.filterEquals, so request code 0 still yields a new PendingIntent for
                    // each widget and each update.
                    renderItemIntent.action = "launch" + System.currentTimeMillis()
                    renderItemIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    renderItemIntent.putExtra("extra_opened_from_widget", true)
                    renderItemIntent.putExtra(IntentExtras.EXTRA_WIDGET_SIZE, getSizeName(size))
                    renderItemIntent.putExtra(IntentExtras.EXTRA_WIDGET_ELEMENT, "main")

                    val launchIntent = LaunchActivity.createIntent(context)
                    launchIntent.action = "launch" + System.currentTimeMillis()
                    launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    launchIntent.putExtra("launch_from", "widget")
                    launchIntent.putExtra(IntentExtras.EXTRA_WIDGET_SIZE, getSizeName(size))
                    launchIntent.putExtra(IntentExtras.EXTRA_WIDGET_ELEMENT, "logo")

                    if (FlipboardManager.instance.useStartPageIndex()) {
                        launchIntent.putExtra("extra_start_page_index", 1)
                    }
                    // javaClass targets the concrete subclass, so the broadcast comes back to this
                    // onReceive with the custom action.
                    val prevIntent = Intent(context, javaClass)
                    prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    prevIntent.action = "action_previous_item"
                    val nextIntent = Intent(context, javaClass)
                    nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                    nextIntent.action = "action_next_item"

                    val layout = createLayout(context, size)
                    layout.setOnClickPendingIntent(AppResources.id.widget,
                            PendingIntent.getActivity(context, 0, renderItemIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    layout.setOnClickPendingIntent(AppResources.id.widget_logo,
                            PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT))

                    // The request code is the widget id because the previous and next intents for
                    // different widgets differ only in extras, and extras do not make
                    // PendingIntents distinct. FLAG_ONE_SHOT lets each one fire once until the
                    // next update replaces it.
                    layout.setOnClickPendingIntent(AppResources.id.widget_chevron_previous,
                            PendingIntent.getBroadcast(context, appWidgetId, prevIntent, PendingIntent.FLAG_ONE_SHOT))
                    layout.setOnClickPendingIntent(AppResources.id.widget_chevron_next,
                            PendingIntent.getBroadcast(context, appWidgetId, nextIntent, PendingIntent.FLAG_ONE_SHOT))

                    layout.setTextViewText(AppResources.id.widget_title, item.title ?: "")

                    run {
                        val authorText = StringBuilder()
                        if (item.authorDisplayName != null) {
                            authorText.append(item.authorDisplayName)
                            val sourceURL = item.sourceURL
                            if (sourceURL != null) {
                                val sourceDomain = StringBuilder(", ").append(UrlUtil.getHost(sourceURL)?.replace("www.", ""))
                                authorText.append(sourceDomain.toString())
                            }
                        }
                        setTextAndVisibility(layout, AppResources.id.widget_author, authorText.toString())
                    }

                    // Gives text such as "Mon 03:45 PM" in the default locale.
                    val feedItemFormatter = SimpleDateFormat("EEE hh:mm a")
                    run {
                        val referrerText = StringBuilder()
                        // Only the first referring item is used. Its display name is preferred and
                        // the username is the fallback.
                        val referrer: FeedItem? = item.referredByItems?.get(0)
                        val referrerName: String? = referrer?.authorDisplayName ?: referrer?.authorUsername
                        if (referrerName?.isNotEmpty() == true) {
                            val displayName = TextFormat.format(context.getString(AppResources.string.shared_by_format), referrerName)
                            referrerText.append(displayName + ", ")
                        }
                        if (referrer != null) {
                            // dateCreated is scaled by 1000 from seconds to milliseconds, so
                            // 1500000000 becomes 1500000000000 for Date.
                            val creationDate = referrer.dateCreated.times(1000)
                            referrerText.append(feedItemFormatter.format(Date(creationDate)))
                        }
                        setTextAndVisibility(layout, AppResources.id.widget_referrer, referrerText.toString())
                    }

                    // show additional authors only on large widget
                    if (size == WidgetSize.Large) {
                        layout.setTextViewText(AppResources.id.widget_plus_list, buildAuthorSummary(sectionWidgetUpdater, context))
                    }

                    val displayMetrics = context.resources.displayMetrics

                    val background: Observable<Bitmap>
                    val backgroundUrl = item.availableImage
                    // The background is sized to the full screen. A missing URL or a failed load
                    // both set the pattern resource and yield an empty stream, so the merge below
                    // still completes.
                    background = if (backgroundUrl != null) {
                        ImageLoader.with(context).load(backgroundUrl).asBitmap().toObservable(displayMetrics.widthPixels, displayMetrics.heightPixels).
                                doOnNext(BackgroundLoadSuccess(layout)).onErrorResumeNext { fallbackImage(layout, AppResources.id.widget_background_image, AppResources.drawable.background_pattern) }
                    } else {
                        fallbackImage(layout, AppResources.id.widget_background_image, AppResources.drawable.background_pattern)
                    }

                    // The avatar is requested as a square of the large-avatar dimension. It falls
                    // back to the profile icon the same way the background does.
                    val avatarSize = context.resources.getDimensionPixelSize(AppResources.dimen.widget_avatar_large)

                    val avatar: Observable<Bitmap>
                    val avatarUrl = item.authorImage
                    avatar = if (avatarUrl != null) {
                        ImageLoader.with(context).load(avatarUrl).asBitmap().toObservable(avatarSize, avatarSize).
                                doOnNext(AvatarLoadSuccess(layout)).onErrorResumeNext { fallbackImage(layout, AppResources.id.widget_avatar, AppResources.drawable.icon_profile_down) }
                    } else {
                        fallbackImage(layout, AppResources.id.widget_avatar, AppResources.drawable.icon_profile_down)
                    }

                    // Load both images, then push the finished layout to the widget
                    val newTask: Observable<Bitmap> = Observable.merge(background, avatar).subscribeOn(FlipboardManager.instance.getSchedulers().named("widget images"))
                            .doOnError { log.info("widget image onError") }
                            .doOnTerminate { appWidgetManager.updateAppWidget(appWidgetId, layout) }

                    newTask.subscribe(SimpleSubscriber())
                }
            }
            refreshRequested = false
        } else {
            // Sample path: every widget gets the sample layout, and a tap opens LaunchActivity
            // tagged with the "sample" element.
            for (appWidgetId in appWidgetIds) {

                val size = resolveSize(appWidgetManager, appWidgetId)

                val renderItemIntent = Intent(context, LaunchActivity::class.java)
                renderItemIntent.action = "launch" + System.currentTimeMillis()
                renderItemIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                renderItemIntent.putExtra("launch_from", "widget")
                renderItemIntent.putExtra(IntentExtras.EXTRA_WIDGET_SIZE, getSizeName(size))
                renderItemIntent.putExtra(IntentExtras.EXTRA_WIDGET_ELEMENT, "sample")

                val sampleLayout = createSampleLayout(context, size)
                sampleLayout.setOnClickPendingIntent(AppResources.id.widget, PendingIntent.getActivity(context, 0, renderItemIntent, 0))
                appWidgetManager.updateAppWidget(appWidgetId, sampleLayout)

            }
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager,
                                           appWidgetId: Int, newOptions: Bundle?) {
        // A resize changes what resolveSize returns, so the widget is rebuilt with the layout for
        // its new size.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onEnabled(context: Context) {
        log.info("onEnabled")
        super.onEnabled(context)
        val widgetManager = FlipboardWidgetManager.getInstance()
        // The flag is cleared right after registering, so later onEnabled calls do not add the
        // sections observer a second time.
        if (widgetManager.needsSectionsObserver) {
            widgetManager.log.info("addSectionsObserver")
            FlipboardManager.instance.addSectionsObserver(widgetManager.sectionsObserver)
            widgetManager.needsSectionsObserver = false
        }
    }

    override fun onDisabled(context: Context) {
        log.info("onDisabled")
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        log.info("onDeleted")
        super.onDeleted(context, appWidgetIds)

        // Remove each deleted widget's preference
        for (i in appWidgetIds) {
            // Per-widget keys are the id plus a suffix. Widget 42 uses "42Section" and "42ItemId",
            // matching the keys that onUpdate and pickItem write.
            FlipboardWidgetManager.getPreferences(context).edit().remove(i.toString() + "Section").apply()
            FlipboardWidgetManager.getPreferences(context).edit().remove(i.toString() + "ItemId").apply()
        }

        FlipboardWidgetManager.getInstance().removeWidgets(context, appWidgetIds)
    }

    abstract fun createLayout(context: Context, size: WidgetSize): RemoteViews
    abstract fun createSampleLayout(context: Context, size: WidgetSize): RemoteViews

    /**
     * Finds the stored item id in the current list and moves by itemOffset. If the id is missing
     * or not found, the index stays 0 whatever the offset. For example, stored at index 3 with
     * next gives 4. Previous from index 0 gives -1, which is clamped to the first item, and next
     * from the last item gives size, which is clamped to the last. The chosen id is saved so the
     * next update starts from it.
     */
    private fun pickItem(context: Context, sectionWidgetUpdater: SectionWidgetUpdater, appWidgetId: Int): FeedItem? {
        var pickedItemIndex = 0
        // Called before reading items so the section has a chance to load new content.
        sectionWidgetUpdater.section.updateIfNeeded()

        val pickedItemId = FlipboardWidgetManager.getPreferences(context).getString(appWidgetId.toString() + "ItemId", "")
        val items = sectionWidgetUpdater.items

        if (items.isEmpty()) {
            return null
        }


        // The empty string is the "no stored item" marker written by refresh and used as the
        // default.
        val indexOfPref = if (pickedItemId != "") items.indexOfFirst { it.id == pickedItemId } else -1
        if (indexOfPref != -1) {
            pickedItemIndex = indexOfPref + itemOffset
        }

        val pickedItem: FeedItem = if (pickedItemIndex < 0) {
            items.first()
        } else if (pickedItemIndex == items.size) {
            items.last()
        } else {
            items[pickedItemIndex]
        }

        FlipboardWidgetManager.getPreferences(context).edit().putString(appWidgetId.toString() + "ItemId", pickedItem.id).apply()
        return pickedItem
    }

    companion object {
        /**
         * Sets the resource right away and returns a stream that completes with no bitmap, so it
         * adds nothing to the merged stream.
         */
        private fun fallbackImage(layout: RemoteViews, viewId: Int, resId: Int): Observable<Bitmap> {
            layout.setImageViewResource(viewId, resId)
            return Observable.empty()
        }

        private fun getSizeName(size: WidgetSize): String {
            return when (size) {
                WidgetSize.Small -> "small"
                WidgetSize.Medium -> "medium"
                WidgetSize.MedLarge -> "medium"
                WidgetSize.Large -> "large"
            }
        }

        /**
         * Lists up to four distinct non-empty author names, one per line. take(5) keeps one extra
         * name, so a fifth name triggers the truncation text. For example, names A, B, A, C, D, E,
         * F give "A\nB\nC\nD\n" followed by the "and more" string. Four or fewer names give no
         * suffix.
         */
        private fun buildAuthorSummary(sectionWidgetUpdater: SectionWidgetUpdater, context: Context): String {
            val items = sectionWidgetUpdater.items
            if (items.isEmpty()) {
                return ""
            }

            val summary = context.resources.getString(AppResources.string.cover_stories_provenance_and_more)

            return items.map { it.primaryItem.authorDisplayName }
                    .filter { !it.isNullOrEmpty() }
                    .distinct()
                    .take(5)
                    .joinToString(separator = "\n", limit = 4, truncated = summary)
        }

        /**
         * Returns Medium when the host gives no options. Missing size keys read as 0, which falls
         * into Small. Examples: 400x450 gives Large, 400x300 gives MedLarge, 250x110 gives Small
         * and 250x180 gives Medium.
         */
        private fun resolveSize(appWidgetManager: AppWidgetManager, appWidgetId: Int): WidgetSize {
            val appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId) ?: return WidgetSize.Medium

            val minWidthDp = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeightDp = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            val manufacturer = Build.MANUFACTURER.toLowerCase()
            val model = Build.MODEL.toLowerCase()
            // These two device models always get MedLarge, whatever size they report.
            if (manufacturer == "sony" && (model.contains("c660") || model.contains("c650"))) {
                return WidgetSize.MedLarge
            } else if (minWidthDp > 380 && minHeightDp > 420) {
                return WidgetSize.Large
            } else if (minWidthDp > 300 && minHeightDp > 200) {
                return WidgetSize.MedLarge
            } else if (minHeightDp < 130) {
                return WidgetSize.Small
            }

            return WidgetSize.Medium
        }

        /**
         * Blank or null text hides the view with GONE, so an empty author or referrer line takes
         * no space in the layout.
         */
        private fun setTextAndVisibility(layout: RemoteViews, resId: Int, text: CharSequence?) {
            layout.setTextViewText(resId, text)
            if (text == null || text.isBlank()) {
                layout.setViewVisibility(resId, View.GONE)
            } else {
                layout.setViewVisibility(resId, View.VISIBLE)
            }
        }

    }
}

/**
 * Passed to doOnNext to write the loaded bitmap into the avatar view of the layout that onUpdate
 * later pushes.
 */
private fun AvatarLoadSuccess(layout: RemoteViews): (Bitmap) -> Unit {
    return { bitmap -> layout.setImageViewBitmap(AppResources.id.widget_avatar, bitmap) }
}

/**
 * Same as the avatar callback, but it fills the background image view.
 */
private fun BackgroundLoadSuccess(layout: RemoteViews): (Bitmap) -> Unit {
    return { bitmap -> layout.setImageViewBitmap(AppResources.id.widget_background_image, bitmap) }
}
