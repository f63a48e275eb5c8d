package flipboard.service

import flipboard.toolbox.RxHelper
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ErrorReporter

/**
 * Fetches a section's items from the server.
 */
object SectionRefresher {
    /** Fetches when forced or when the section has no items: FetchStart, the items, FetchEnd. */
    fun refresh(section: Section, force: Boolean) {
        if (!force && section.items.isNotEmpty()) {
            return
        }
        RxHelper.schedule(FlipboardManager.instance.flapClient.client.feed(section.remoteId()))
            .doOnSubscribe { section.itemEventBus.post(Section.SectionEvent.FetchStart) }
            .doOnNext { section.items = it.result.orEmpty() }
            .doOnError { ErrorReporter.report(it, "refresh of section " + section.remoteId()) }
            .doOnTerminate { section.itemEventBus.post(Section.SectionEvent.FetchEnd(false)) }
            .subscribe(ObserverAdapter())
    }
}
