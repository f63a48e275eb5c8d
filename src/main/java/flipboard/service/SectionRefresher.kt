package flipboard.service

import flipboard.toolbox.RxHelper
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ErrorReporter

/**
 * Fetches a section's items from the server.
 */
object SectionRefresher {
    /**
     * Fetches when forced or when no fetch of the section has ended yet: FetchStart, the items,
     * FetchEnd. A fetch that ends empty or failed is not repeated unforced, as each FetchEnd updates
     * the widgets and their update asks for the section again.
     */
    fun refresh(section: Section, force: Boolean) {
        if (!force && section.fetched) {
            return
        }
        RxHelper.schedule(FlipboardManager.instance.flapClient.client.feed(section.remoteId()))
            .doOnSubscribe { section.itemEventBus.post(Section.SectionEvent.FetchStart) }
            .doOnNext { section.items = it.result.orEmpty() }
            .doOnError { ErrorReporter.report(it, "refresh of section " + section.remoteId()) }
            .doOnTerminate {
                section.fetched = true
                section.itemEventBus.post(Section.SectionEvent.FetchEnd(false))
            }
            .subscribe(ObserverAdapter())
    }
}
