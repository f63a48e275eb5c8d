/*
 * Builds a usage event already holding the section id, item id and service, in that order; more
 * keys can be chained before submit.
 */
package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object UsageTracker {
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section, item: FeedItem, service: String?) =
        UsageEvent(category, action).set("section_id", section.remoteId()).set("item_id", item.id).set("service", service)
}
