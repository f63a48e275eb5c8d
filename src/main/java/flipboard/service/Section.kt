package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.SectionInfo
import rx.Observable
import rx.subjects.PublishSubject

/**
 * A section the user follows and the items last fetched for it.
 */
class Section(remoteid: String, val type: String, title: String?, service: String?, val imageUrl: String?, val isPrivate: Boolean) {

    sealed class SectionEvent {
        object FetchStart : SectionEvent()
        class FetchEnd(val isLoadMore: Boolean) : SectionEvent()
    }

    class ItemEventBus {
        private val subject = PublishSubject.create<SectionEvent>().toSerialized()

        fun events(): Observable<SectionEvent> = subject

        fun post(event: SectionEvent) = subject.onNext(event)
    }

    class Meta {
        var rootTopic: String? = null
    }

    val info = SectionInfo(remoteid, title, service)
    private val meta = Meta()
    val itemEventBus = ItemEventBus()
    @Volatile
    var items: List<FeedItem> = listOf()
    /** Set when a fetch of this section has ended, with items or not. */
    @Volatile
    var fetched = false

    fun remoteId(): String = info.remoteid

    fun meta() = meta

    fun save() = FlipboardManager.instance.userStore().save(this)

    fun updateIfNeeded() = SectionRefresher.refresh(this, false)

    /**
     * Emits this section once it holds items (at once if it does, else at the next fetch's end)
     * and completes. The events are subscribed before the items are checked, so a fetch that ends
     * in between is not missed.
     */
    fun loadObservable(): Observable<Section> =
        itemEventBus.events().filter { it is SectionEvent.FetchEnd }.map { this }
            .mergeWith(Observable.defer { if (items.isEmpty()) Observable.empty() else Observable.just(this) })
            .take(1)

    companion object {
        const val TYPE_BOARD = "board"
    }
}
