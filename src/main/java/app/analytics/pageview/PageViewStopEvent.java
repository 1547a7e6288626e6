/*
 * Builds a PageViewStop event. The static builder makes an empty instance, and the setters copy
 * the component id, the duration and a source page reference into the inherited fields.
 */
package app.analytics.pageview;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.PageViewReference;
import com.valsaro.analytics.events.pojos.event.eventdata.analytics.activity.PageViewStop;
import com.valsaro.pr.analyticssdk.sdk.event.page.PageUUID;
import com.velledex.common.datausage.Utils;

import java.util.UUID;

public class PageViewStopEvent extends PageViewStop {
    private PageViewStopEvent() {
    }

    public static PageViewStopEvent builder() {
        return new PageViewStopEvent();
    }

    public void setComponentIdInfo(String compId) {
        super.setComponentId(compId);
    }

    public void setPageIdentityBuilder(PageViewReferenceBuilder sourcePageViewReference) {
        // The page UUID is looked up again by page id in the PageUUID singleton instead of being
        // taken from the given reference. When no page matches, the value comes from
        // Utils.throwErrorForToString, called with this class name and a message. All other fields
        // are copied from the given reference.
        UUID pageUuid = PageUUID.getInstance().getPageUUID(sourcePageViewReference.getPageId());
        super.setSourcePageViewReference(new PageViewReference()
                .withViewUuid(sourcePageViewReference.getViewUuid())
                .withPageUuid(pageUuid == null ? Utils.throwErrorForToString(getClass().getName(),
                        "NullPointerException, returning PageUUID as null because the name of the page doesn't match any fetched page") : pageUuid.toString())
                .withFetchUuid(sourcePageViewReference.getFetchUuid())
                .withPageType(sourcePageViewReference.getPageType())
                .withPageId(sourcePageViewReference.getPageId())
                .withWebviewUrl(sourcePageViewReference.getWebviewUrl()));
    }

    public void setPageViewDuration(Long duration) {
        super.setDuration(duration);
    }
}
