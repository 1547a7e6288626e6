/*
 * Turns raw UUIDs and a page id into a PageViewReference, and only builder() can construct it.
 */
package app.analytics.pageview;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.PageViewReference;

import java.util.UUID;

public class PageViewReferenceBuilder extends PageViewReference {


    public static PageViewReferenceBuilder builder(UUID viewUUID, String pageId, UUID fetchUUID, UUID pageUUID) {
        return new PageViewReferenceBuilder(viewUUID, pageId, fetchUUID, pageUUID);
    }

    private PageViewReferenceBuilder(UUID viewUUID, String pageId, UUID fetchUUID, UUID pageUUID) {
        if (viewUUID != null) {
            super.setViewUuid(viewUUID.toString());
        }
        super.setPageId(pageId);
        // A null page UUID becomes a single space, a null fetch UUID stays null, and a null view
        // UUID leaves the view id unset.
        super.setPageUuid(pageUUID != null ? pageUUID.toString() : " ");
        super.setFetchUuid(fetchUUID != null ? fetchUUID.toString() : null);
    }
}
