package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.AgentMessage;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class AgentResponseMessage
{
  @Getter @Setter private String         agentGuid;

  @Getter @Setter private Long           agentOid;

  @Getter @Setter private AgentMessage   body;

  @Getter @Setter private String         bokuKey;

  @Getter @Setter private String  dishClientId;

  @Getter @Setter private String  dishClientSecret;

  @Getter @Setter private Boolean        isUpdated;

  @Getter @Setter private int            responseCode;

  @Getter @Setter private String  sprintClientId;

  @Getter @Setter private String  sprintClientSecret;

  /**
   * This constant is not read anywhere in this class.
   */
  private static final int   CURRENT_MESSAGING_VERSION = 1;

  /**
   * Gets the optional response body.
   *
   * @return Response body, or null
   */
  public AgentMessage getBody ()
  {
    return body;
  }

  /**
   * Returns the optional agent oid for this response.
   *
   * @return Agent oid, or null if not set
   */
  public Long getAgentOid ()
  {
    return agentOid;
  }

  /**
   * Gets the client id, if any.
   *
   * @return Client id, or null
   */
  public String getSprintClientId ()
  {
    return sprintClientId;
  }

  /**
   * Gets the client secret, if any.
   *
   * @return Client secret, or null
   */
  public String getSprintClientSecret ()
  {
    return sprintClientSecret;
  }

  /**
   * Returns a Map containing all non-null header values for this message.
   *
   * @return Header values keyed by header token
   */
  public Map<String, Object> getHeaders ()
  {
    HashMap<String, Object> headers = new HashMap<> ();
    // Both TRUE and FALSE are sent. Only null leaves the updated header out.
    if (isUpdated != null)
    {
      headers.put (AgentResponseHeader.UPDATED.getToken (), isUpdated);
    }
    if (agentGuid != null)
    {
      headers.put (AgentResponseHeader.AGENT_GUID.getToken (), agentGuid);
    }
    // An oid of zero or below is treated as unset and left out, in the same way as null.
    if ((agentOid != null) && (agentOid > 0))
    {
      headers.put (AgentResponseHeader.AGENT_OID.getToken (), agentOid);
    }
    if (sprintClientId != null)
    {
      headers.put (AgentResponseHeader.SPRINT_CLIENT_ID.getToken (), sprintClientId);
    }
    if (sprintClientSecret != null)
    {
      headers.put (AgentResponseHeader.SPRINT_CLIENT_SECRET.getToken (), sprintClientSecret);
    }
    if (bokuKey != null)
    {
      headers.put (AgentResponseHeader.BOKU_KEY.getToken (), bokuKey);
    }
    if (dishClientId != null)
    {
      headers.put (AgentResponseHeader.DISH_CLIENT_ID.getToken (), dishClientId);
    }
    if (dishClientSecret != null)
    {
      headers.put (AgentResponseHeader.DISH_CLIENT_SECRET.getToken (), dishClientSecret);
    }
    return headers;
  }
}
