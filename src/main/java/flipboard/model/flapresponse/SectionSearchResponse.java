/*
 * The section-search payload; SearchEmptyCheck rejects it when the list is empty.
 */
package flipboard.model.flapresponse;

import flipboard.model.SectionInfo;
import java.util.List;

public class SectionSearchResponse {
    public List<SectionInfo> results;
}
