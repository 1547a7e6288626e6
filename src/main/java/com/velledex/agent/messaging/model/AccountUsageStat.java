package com.velledex.agent.messaging.model;

/**
 * Usage of one account, as kept in an AccountUsageReport.
 */
public class AccountUsageStat {
}
