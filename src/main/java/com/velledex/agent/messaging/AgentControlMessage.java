package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.ContentFormat;

/**
 * A messaging envelope for AgentMessages.<br/>
 * <br/>
 * Gives typed access to the recognized request headers and to the message content.
 */
public class AgentControlMessage
    extends CommonControlMessage
{
  /** Constants. */
  public static final String  CONTENT_TYPE_APPLICATION_ZIP   = "application/zip";

  /** Constants. */
  public static final String  CONTENT_TYPE_TEXT_XML          = "text/xml";

  /** Constants. */
  public static final String  EXCESSIVE_RESTARTS             = "excessive restarts";

  /** Constants. Method names. */
  public static final String  METHOD_APPROVE_DETAILED_STATS  = "approveDetailedStats";

  /** Constants. */
  public static final String  METHOD_BOOTSTRAP_CHECKIN       = "bootstrapCheckin";

  /** Constants. */
  public static final String  METHOD_CHECK_CLIENT_ENABLED    = "checkClientEnabled";

  /** Constants. */
  public static final String  METHOD_CHECK_FOR_PR            = "checkForPR";

  /** Constants. */
  public static final String  METHOD_GET_AGENT_MESSAGE       = "getAgentMessage";

  /** Constants. */
  public static final String  METHOD_POST_LOGS               = "postLogs";

  /** Constants. */
  public static final String  METHOD_PRE_BOOTSTRAP           = "preBootstrap";

  /** Constants. */
  public static final String  METHOD_USER_DISABLED_CF        = "userDisabledWelviZa";

  /**
   * Returns the blacklist version header.
   * 
   * @return Blacklist version header
   */
  public String getBlacklistVersion ()
  {
    // The cast holds only while every writer stores a String under this key; setBlacklistVersion
    // does, but any other path that puts a typed value here would throw ClassCastException.
    return (String) recognizedHeaders.get (AgentRequestHeader.BLACKLIST_VERSION);
  }

  /**
   * Returns the content bytes of the message body, if any.
   * 
   * @return Content bytes of the message body
   */
  @Override
  public byte[] getContentBytes ()
  {
    return contentBytes;
  }

  /**
   * Returns null when the header is absent. A stored name that matches no ContentFormat constant
   * makes valueOf throw IllegalArgumentException, and the match is case-sensitive.
   */
  public ContentFormat getContentFormat ()
  {
    String format = (String) recognizedHeaders.get (AgentRequestHeader.CONTENT_FORMAT);
    // The null check is needed because valueOf throws NullPointerException on a null name.
    return (format == null) ? null : ContentFormat.valueOf (format);
  }

  /**
   * Returns the content text of the message body, if any.
   * 
   * @return Content text of the message body
   */
  @Override
  public String getContentText ()
  {
    return contentText;
  }

  /**
   * Reads the same autoDisabled header that setDisabledReason writes; null when it was never set.
   */
  public String getDisabledReason ()
  {
    return (String) recognizedHeaders.get (AgentRequestHeader.AUTO_DISABLED);
  }

  public String getFcmToken ()
  {
    return (String) recognizedHeaders.get (AgentRequestHeader.FCM_TOKEN);
  }

  /**
   * Returns the response code for the message
   *
   * @return Response code
   */
  @Override
  public String getResponseCode ()
  {
    return responseCode;
  }

  /**
   * Sets the blacklist version header.
   * 
   * @param blacklistVersion
   *          Blacklist version header
   */
  public void setBlacklistVersion (String blacklistVersion)
  {
    recognizedHeaders.put (AgentRequestHeader.BLACKLIST_VERSION, blacklistVersion);
  }

  /**
   * The array is stored as given, so later changes by the caller show through getContentBytes.
   */
  @Override
  public void setContentBytes (byte [] contentBytes)
  {
    this.contentBytes = contentBytes;
  }

  /**
   * Stores the constant's name so getContentFormat can turn it back with valueOf. A null format
   * throws NullPointerException here.
   */
  public void setContentFormat (ContentFormat format)
  {
    recognizedHeaders.put (AgentRequestHeader.CONTENT_FORMAT, format.name ());
  }

  @Override
  public void setContentText (String contentText)
  {
    this.contentText = contentText;
  }

  public void setDisabledReason (String disabledReason)
  {
    recognizedHeaders.put (AgentRequestHeader.AUTO_DISABLED, disabledReason);
  }

  public void setFcmToken (String fcmToken)
  {
    recognizedHeaders.put (AgentRequestHeader.FCM_TOKEN, fcmToken);
  }

  /**
   * Sets the response code for the message
   *
   * @param responseCode
   *          Response code
   */
  @Override
  public void setResponseCode (String responseCode)
  {
    this.responseCode = responseCode;
  }

  /** {@inheritDoc} */
  @Override
  public String toString ()
  {
    // Only the response code and blacklist version are printed; content and the other headers are
    // left out.
    return new StringBuilder ("ACM: responseCode=").append (getResponseCode ()).append (
      ", blacklistVersion=").append (getBlacklistVersion ()).toString ();
  }
}
