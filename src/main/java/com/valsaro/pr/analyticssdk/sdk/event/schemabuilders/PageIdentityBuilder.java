package com.valsaro.pr.analyticssdk.sdk.event.schemabuilders;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.PageIdentity;

/**
 * Page identity as a lifecycle event builder holds it.
 */
public class PageIdentityBuilder extends PageIdentity {
}
