package com.valsaro.pr.analyticssdk.sdk.event.schemabuilders;

import com.valsaro.analytics.events.pojos.event.eventdata.analytics.CardIdentity;

/**
 * Card identity as a lifecycle event builder holds it.
 */
public class CardIdentityBuilder extends CardIdentity {
}
