/*
 * Extends the LifecycleEvent schema object with extra lifecycle details: card and page identity
 * builders, session and download flags, server status, client id, deep-link data, an ad-tracking
 * flag and a load duration. builder() returns an empty instance, and callers chain the setters
 * that return this. The void setters and the getters read and write the same fields. The
 * component-id setters write into the inherited LifecycleEvent rather than into a field of this
 * class.
 */
package app.analytics.pageview;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.lifecycle.LifecycleEvent;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.CardIdentityBuilder;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.PageIdentityBuilder;

public class LifecycleEventBuilder extends LifecycleEvent {

    /**
     * Card and page identities are kept as builder objects. Only the fluent setCardIdentityBuilder
     * and setPageIdentityBuilder assign them, through the private setters.
     */
    private CardIdentityBuilder cardIdentityBuilder;
    private PageIdentityBuilder pageIdentityBuilder;
    private boolean isSessionStarted;
    private String activityClassName;
    /**
     * Written by both setDownLoadState and the fluent setdownLoadState, and read by both
     * isDownLoadState and getDownLoadState. The parameter name isOfflineSDK in the void setter
     * does not change what is stored here.
     */
    private boolean downLoadState;
    /**
     * Kept apart from the inherited component id, which setComponentIdDetails does not touch.
     */
    private String componentIdDetails;
    private String statusCode;
    private String statusReason;
    private String eventClientId;
    private String deepLinkRedirect;
    private String deepLinkDestination;
    /**
     * Public, so it can be read or written directly as well as through getLimitAdTrackingEnabled
     * and setLimitAdTrackingEnabled. It starts as false.
     */
    public boolean isLimitAdTrackingEnabled;
    private String externalCampaignId;
    /**
     * Boxed, so null means no duration was given. Both setDuration and the fluent setLoadDuration
     * write here.
     */
    private Long duration;

    public static LifecycleEventBuilder builder() {
        return new LifecycleEventBuilder();
    }

    public PageIdentityBuilder getPageIdentityBuilder() {
        return this.pageIdentityBuilder;
    }

    public boolean isSessionStarted() {
        return this.isSessionStarted;
    }

    public boolean isDownLoadState() {
        return downLoadState;
    }

    public boolean getDownLoadState() {
        return downLoadState;
    }

    public void setDownLoadState(boolean isOfflineSDK) {
        this.downLoadState = isOfflineSDK;
    }

    public boolean getLimitAdTrackingEnabled() {
        return isLimitAdTrackingEnabled;
    }

    public void setLimitAdTrackingEnabled(boolean trackingEnabled) {
        isLimitAdTrackingEnabled = trackingEnabled;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public CardIdentityBuilder getCardIdentityBuilder() {
        return this.cardIdentityBuilder;
    }

    public String getActivityClassName() {
        return this.activityClassName;
    }

    public String getComponentIdDetails() {
        return this.componentIdDetails;
    }

    public void setComponentIdDetails(String componentIdDetails) {
        this.componentIdDetails = componentIdDetails;
    }

    public String getStatusCode() {
        return this.statusCode;
    }

    public String getStatusReason() {
        return this.statusReason;
    }

    public String getEventClientId() {
        return eventClientId;
    }

    public String getDeepLinkRedirect() {
        return deepLinkRedirect;
    }

    public String getDeepLinkDestination() {
        return deepLinkDestination;
    }

    public String getExternalCampaignId() {
        return externalCampaignId;
    }

    private void setCardIdentity(CardIdentityBuilder cardIdentityBuilder) {
        this.cardIdentityBuilder = cardIdentityBuilder;
    }

    private void setPageIdentity(PageIdentityBuilder pageIdentityBuilder) {
        this.pageIdentityBuilder = pageIdentityBuilder;
    }

    public void setSessionStarted(boolean sessionStarted) {
        isSessionStarted = sessionStarted;
    }

    private void setCardDownLoadState(boolean downLoadState) {
        this.downLoadState = downLoadState;
    }

    private void setServerStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    private void setServerStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    /**
     * Writes the inherited component id, the same value setComponentIdInfo sets, so whichever of
     * the two is called last wins.
     */
    public void setActivityClassName(String activityClassName) {
        super.setComponentId(activityClassName);
    }

    // setter methods
    public LifecycleEventBuilder setCardIdentityBuilder(CardIdentityBuilder cardIdentityBuilder) {
        // Each fluent setter delegates to a plain or private setter and returns this, so calls
        // chain, as in builder().setStatusCode(code).setStatusReason(reason).
        setCardIdentity(cardIdentityBuilder);
        return this;
    }

    public LifecycleEventBuilder setPageIdentityBuilder(PageIdentityBuilder pageIdentityBuilder) {
        setPageIdentity(pageIdentityBuilder);
        return this;
    }

    public LifecycleEventBuilder setComponentIdInfo(String compId) {
        super.setComponentId(compId);
        return this;
    }

    public LifecycleEventBuilder setEventClientId(String eventClientId) {
        this.eventClientId = eventClientId;
        return this;
    }

    public LifecycleEventBuilder setdownLoadState(boolean downLoadState) {
        setCardDownLoadState(downLoadState);
        return this;
    }

    public LifecycleEventBuilder setIsSessionStarted(boolean sessionStarted) {
        this.setSessionStarted(sessionStarted);
        return this;
    }


    public LifecycleEventBuilder setDeepLinkRedirect(String redirect) {
        this.deepLinkRedirect = redirect;
        return this;
    }

    public LifecycleEventBuilder setDeepLinkDestination(String destination) {
        this.deepLinkDestination = destination;
        return this;
    }

    /**
     * Despite the deep-link name, this fills externalCampaignId, which is read back through
     * getExternalCampaignId.
     */
    public LifecycleEventBuilder setDeepLinkCampaignId(String externalCampaignId) {
        this.externalCampaignId = externalCampaignId;
        return this;
    }

    public LifecycleEventBuilder setLoadDuration(Long duration) {
        setDuration(duration);
        return this;
    }

    /**
     * The private setServerStatusCode does the assignment, and getStatusCode reads it back.
     */
    public LifecycleEventBuilder setStatusCode(String statusCode) {
        setServerStatusCode(statusCode);
        return this;
    }

    public LifecycleEventBuilder setStatusReason(String statusReason) {
        setServerStatusReason(statusReason);
        return this;
    }

}
