package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains all inbound recognized header tokens. Since each token can also have a varying value
 * type depending on the context, this enumeration also includes methods for parsing a general
 * text-based token value to a typed value object.
 */

public enum AgentRequestHeader
{
  AGENT_GUID ("agentGuid"), /** Constants. */
  IP_ADDRESS ("ipAddress"), /** Constants. */
  OWNER_GUID ("ownerGuid"), /** Constants. */
  OWNER_NAME ("ownerName"), /** Constants. */
  PARENT_GUID ("parentGuid"), /** Constants. */
  HOST_NAME ("hostName"), /** Constants. */
  FORCE_UPDATE ("forceUpdate"), /** Constants. */
  AGENT_BUILD ("agentBuild"), /** Constants. */
  AGENT_VERSION ("agentVersion")
  {
    /**
     * {@inheritDoc}
     */
    @Override public Object parseValue (String aString)
    {
      // An empty value counts as 0. Any other text that is not a whole decimal number throws
      // NumberFormatException, for example "1.2" or " 3". A null value throws
      // NullPointerException.
      return (aString.equals ("")) ? 0 : Integer.parseInt (aString);
    }
  }, /** Constants. */
  AGENT_LICENSE_INFO ("agentLicenseInfo"), /** Constants. */
  CONTENT_LENGTH ("contentLength")
  {
    /**
     * {@inheritDoc}
     */
    @Override public Object parseValue (String aString)
    {
      // Unlike AGENT_VERSION, an empty value is not mapped to 0 here; it throws
      // NumberFormatException along with any other non-numeric text.
      return Integer.valueOf (aString);
    }
  }, /** Constants. */
  CONTENT_TYPE ("contentType"), /** Constants. */
  SERVER_PROPERTY_HASH ("serverPropertyHash"), /** Constants. */
  UPDATED ("updated"), /** Constants. */
  PHONE_NUMBER ("phoneNumber"), /** Constants. */
  DEVICE_GUID ("deviceGuid"), /** Constants. */
  CONNECTION_TYPE ("connectionType"), /** Constants. */
  /**
   * This constant has no trailing Constants doc comment, so PRODUCT_CATEGORY gets none either.
   */
  AUTO_DISABLED ("autoDisabled"),

  PRODUCT_CATEGORY ("productCategory"), /** Constants. */
  SPRINT_NAI ("sprintNai"), /** Constants. */
  PRODUCT_ID ("productId"), /** Constants. */
  LICENSE_ID ("licenseId"), /** Constants. */
  LICENSE_EXPIRATION_DATE ("licenseExpirationDate"), /** Constants. */
  VERIFICATION_TOKEN ("verificationToken"), /** Constants. */
  BLACKLIST_VERSION ("blacklistVersion"), /** Constants. */
  MSISDN ("msisdn"), /** Constants. */
  BOKU_KEY ("bokuKey"), /** Constants. */
  AGENT_OID ("agentOid"), /** Constants. */
  BILLING_SUBSCRIBER_ID ("billingSubscriberId"), /** Constants. */
  BILLING_SUBSCRIBER_BILLING_METHOD ("billingSubscriberBillingMethod"), /** Constants. */
  SUPPORTED_BILLING_METHODS ("supportedBillingMethods"), /** Constants. */
  SPRINT_CLIENT_ID ("sprintClientId"), /** constants. */
  SPRINT_CLIENT_SECRET ("sprintClientSecret"), /** Constants. */
  FCM_TOKEN ("fcmToken"), /** Constants. */
  RESULT_CODE ("resultCode"), /** Constants. */
  SYSTEM_CODE ("systemCode"), /** Constants. */
  RESULT_MESSAGE ("resultMessage"), /** Constants. */
  PACKAGE_NAME ("packageName"), /** Constants. */
  /**
   * The same holds here: PARTNER, the next constant, gets no doc comment.
   */
  PRODUCT_BRAND ("productBrand"),
  PARTNER ("partner"), /** Constants. */
  CONTENT_FORMAT ("contentFormat"), /** Constants. */
  PURCHASE_DATE ("purchaseDate"), /** Constants. */
  BLACKLIST_CATEGORIES ("blacklistCategories"), /** Constants. */
  DELETE_ACTIVE_LICENSES_BY_TOKEN ("deleteByToken"), /** Constants. */
  INCLUDE_INVISIBLE_LICENSE ("includeInvisibleLicenses"), /** Constants. */
  IS_ENABLED ("isEnabled")
  {
    /**
     * {@inheritDoc}
     */
    @Override public Object parseValue (String aString)
    {
      // Only "true", in any letter case, gives TRUE; empty text and every other value give FALSE.
      // A null value throws NullPointerException instead of giving FALSE.
      return (aString.isEmpty ()) || (!aString.equalsIgnoreCase ("true")) ? Boolean.FALSE : Boolean.TRUE;
    }
  }, /** Constants. */
  OPTIMIZATION_LEVEL ("optimizationLevel"), /** Constants. */
  WIFI_PRIVACY ("wifiPrivacy"), /** Constants. */
  PROTECT_SECURE_WIFIS ("protectSecureWifis"), /** Constants. */
  SAFE_WEB_ENABLED ("safeWebEnabled"), /** Constants. */
  SAFE_WEB_LEVEL ("safeWebLevel"), /** Constants. */
  WIFI_BONDING_ENABLED ("wifiBondingEnabled"), /** Constants. */
  NUMBER_OF_AGENTS_TO_RETURN ("numberOfAgentsToReturn"), /** Constants. */
  FCM_DRY_RUN ("fcmDryRun"), /** Constants. */
  FCM_TOKEN_STATE ("fcmTokenState"), /** Constants. */
  DCP_ROLLOVER_REALM ("dcpRolloverRealm"), /** Constants. */
  REPORT_ONLY ("reportOnly"), /** Constants. */
  ADMIN_NOTES ("adminNotes"), /** Constants. */
  INCLUDE_RUNNING_TASKS ("includeRunningTasks"), /** Constants. */
  DISH_CLIENT_ID ("dishClientId"), /** Constants. */
  DISH_CLIENT_SECRET ("dishClientSecret");

  /** Header token. */
  private final String       token;

  /** Lookup of headers by token. */
  public static final Map<String, AgentRequestHeader> TOKEN_MAP;
  /**
   * Tokens must be unique across constants. A repeated token fails class initialization, so the
   * enum cannot load at all instead of one header silently shadowing another.
   */
  static
  {
    Map<String, AgentRequestHeader> tmpMap = new HashMap<> ();
    for (final AgentRequestHeader token : AgentRequestHeader.values ())
    {
      // put returns the earlier entry when the key is already present, which is how a duplicate is
      // detected.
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
  AgentRequestHeader (String theToken)
  {
    token = theToken;
  }

  /**
   * Attempts to parse the string value passed as this token type.
   * 
   * @param aString
   *          A raw string representation of the token value
   * @return An object instance of a type applicable to this token's relative value type, if any, or
   *         the string value passed
   */
  public Object parseValue (String aString)
  {
    // The default returns the raw text unchanged. Constants that need a typed value override this
    // method.
    return aString;
  }
}
