package com.velledex.agent.messaging.model;

/**
 * The result of a preferences-manager call, kept in a PreferencesResult.
 */
public class MoboManagerResult {
}
