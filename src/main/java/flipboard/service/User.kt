package flipboard.service

import flipboard.model.FeedItem
import java.util.concurrent.CopyOnWriteArrayList
import rx.subjects.PublishSubject

/**
 * The signed-in user (preference "uid", "0" when signed out) and the sections it follows.
 */
class User(private val manager: FlipboardManager) {
    val sections = CopyOnWriteArrayList<Section>()
    val sectionChanges = PublishSubject.create<Section>().toSerialized()
    var isLiked = false

    val userId: String get() = manager.preferences().getString("uid", null) ?: "0"

    fun findSection(remoteId: String) = sections.find { it.remoteId() == remoteId }

    fun isReady() = sections.isNotEmpty()

    fun isSampleOnly() = userId == "0"

    fun isHidden(item: FeedItem) = item.id in manager.preferences().getStringSet("hidden_item_ids", emptySet())!!

    /** Adds the section unless one with its remote id is there, then tells the sections observers. */
    fun save(section: Section) {
        val kept = findSection(section.remoteId()) ?: section.also { sections.add(it) }
        sectionChanges.onNext(kept)
    }
}
