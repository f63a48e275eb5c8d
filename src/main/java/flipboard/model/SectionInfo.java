/*
 * Gson fills this section model through the no-argument constructor; a reply without remoteid
 * leaves its non-null default in place.
 */
package flipboard.model;

/** What the server tells of a section. */
public class SectionInfo {
    public String remoteid = "";
    public String boardId;
    public String title;
    public String service;
    public SectionInfo rootTopic;

    public SectionInfo() {
    }

    public SectionInfo(String remoteid, String title, String service) {
        this.remoteid = remoteid;
        this.title = title;
        this.service = service;
    }

    public String getTitle() {
        return title;
    }
}
