/*
 * Creates or updates a stored section for each board in a boards response. A result missing its
 * remote id or board id is reported and skipped. Any other result is looked up by remote id, and a
 * new board-type section is created when none exists; the section then gets its root topic and is
 * saved.
 */
package flipboard.service

import flipboard.json.SectionFormatter
import flipboard.model.BoardsResponse
import flipboard.util.ErrorReporter
import rx.functions.Action1

/**
 * Updates local sections with the information of a boards response.
 */
object BoardsResultHandler : Action1<Any> {
    override fun call(item: Any) {
        val response = item as BoardsResponse
        for (remoteSectionInfo in response.results) {
            if (remoteSectionInfo.remoteid.isEmpty() || remoteSectionInfo.boardId.isNullOrEmpty()) {
                ErrorReporter.report(IllegalStateException("board remoteid or boardId should not be null or empty"),
                        SectionFormatter.describe(remoteSectionInfo))
                continue
            }
            var section =
                FlipboardManager.instance.userStore().findSection(remoteSectionInfo.remoteid)
            if (section == null) {
                section = Section(remoteSectionInfo.remoteid,
                    Section.TYPE_BOARD,
                    remoteSectionInfo.getTitle(),
                    remoteSectionInfo.service, null, false)
            }
            // A result without a root topic sets the stored root topic to null instead of keeping
            // the previous value.
            section.meta().rootTopic = remoteSectionInfo.rootTopic?.remoteid
            section.save()
        }
    }
}
