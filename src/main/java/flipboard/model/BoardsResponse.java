/*
 * The board-info reply, holding the sections the server describes.
 */
package flipboard.model;

import java.util.List;

public class BoardsResponse {
    public List<SectionInfo> results;
}
