package com.velledex.agent.messaging.model;

/**
 * A console message body named by ClientControlMessage's method table (JSON).
 */
public class BlacklistCategoryRefreshForClient {
}
