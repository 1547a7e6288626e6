package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains the outbound allowed header tokens. Like the counterpart AgentRequestHeader enum, this
 * enum does the same for allowed response header values.
 */

public enum AgentResponseHeader
{
  AGENT_GUID ("agentGuid"), /** Constants. */
  OWNER_GUID ("ownerGuid"), /** Constants. */
  HOST_NAME ("hostName"), /** Constants. */
  FORCE_UPDATE ("forceUpdate"), /** Constants. */
  UPDATED ("updated"), /** Constants. */
  CONTENT_LENGTH ("contentLength"), /** Constants. */
  CONTENT_TYPE ("contentType"), /** Constants. */
  BOKU_KEY ("bokuKey"), /** Constants. */
  AGENT_OID ("agentOid"), /** Constants. */
  SPRINT_CLIENT_ID ("sprintClientId"), /** Constants. */
  SPRINT_CLIENT_SECRET ("sprintClientSecret"), /** Constants. */
  DISH_CLIENT_ID ("dishClientId"), /** Constants. */
  DISH_CLIENT_SECRET ("dishClientSecret");

  /** Header token. */
  private final String       token;

  /** Lookup of headers by token. */
  public static final Map<String, AgentResponseHeader> TOKEN_MAP;
  /**
   * As in AgentRequestHeader, a repeated token stops the enum from loading. Shared names such as
   * agentGuid must keep the same token in both enums.
   */
  static
  {
    Map<String, AgentResponseHeader> tmpMap = new HashMap<> ();
    for (final AgentResponseHeader token : AgentResponseHeader.values ())
    {
      if (tmpMap.put (token.getToken (), token) != null)
      {
        throw new IllegalArgumentException (new StringBuilder ("Duplicate token value: ").append (
          token.getToken ()).toString ());
      }
    }
    // Wrapped so callers of the public map cannot add or remove lookups.
    TOKEN_MAP = Collections.unmodifiableMap (tmpMap);
  }

  /**
   * Returns the corresponding header token
   * 
   * @return Header token
   */
  public String getToken ()
  {
    return token;
  }

  /**
   * Initializes the header token for this instance.
   * 
   * @param theToken
   *          The header token.
   */
  AgentResponseHeader (String theToken)
  {
    token = theToken;
  }
}
