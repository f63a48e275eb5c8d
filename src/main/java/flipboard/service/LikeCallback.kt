package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import java.io.IOException
import rx.functions.Action1

/**
 * The callback for a like request.
 *
 * @property liked Whether or not the item was liked as a result of the request
 * @property section The [Section] from which the item was liked
 * @property item The [FeedItem] that was liked
 * @property sourceItem The original source for the [item]
 * @property navFrom Where the user liked the [item] from
 */
class LikeCallback(private val liked: Boolean,
                   private val section: Section,
                   private val item: FeedItem,
                   private val sourceItem: FeedItem,
                   private val navFrom: String) : Action1<Any> {

    override fun call(result: Any) {
        // Anything other than a FlapObjectResult throws ClassCastException. A failed result, or
        // any code other than 200, throws IOException with the server message, so nothing below
        // runs.
        if (!(result as FlapObjectResult<*>).success || result.code != 200) {
            throw IOException(result.errormessage)
        }

        UsageTracker.create(UsageEvent.EventCategory.item,
                            if (liked) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                            section,
                            item,
                            sourceItem.service)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()

        val adMetricValues = item.adMetricValues
        // Ad metrics are only tracked on a like, never on an unlike, and only for items that carry
        // ad metric values.
        if (liked && adMetricValues != null) {
            AdMetrics.track(adMetricValues.like, item.flintAd, true)
        }

        FlipboardManager.instance.userStore().isLiked = liked
    }

}
