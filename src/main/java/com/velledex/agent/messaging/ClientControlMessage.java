package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.AgentAuthForClient;
import com.velledex.agent.messaging.model.AgentFromMmc;
import com.velledex.agent.messaging.model.BlacklistCategoryForClient;
import com.velledex.agent.messaging.model.BlacklistCategoryRefreshForClient;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.DomainStatisticResult;
import com.velledex.agent.messaging.model.FcmFromClient;
import com.velledex.agent.messaging.model.FcmV1RequestForClient;
import com.velledex.agent.messaging.model.NetworkAccessPointResult;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.agent.messaging.model.WifiSessionsResult;

import app.util.text.TextBuilders;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Control message exchanged with the client. Each typed getter or setter reads or writes one entry
 * in the inherited recognizedHeaders map, keyed by an AgentRequestHeader constant. List headers
 * are stored as comma-joined strings, and boolean flags are stored as the text TRUE or FALSE.
 */
public class ClientControlMessage extends CommonControlMessage {

	/**
	 * Method names are plain string keys into messageClasses. Renaming a value changes the name
	 * both sides must agree on, so the constant name alone can be changed but the string should
	 * stay the same.
	 */
	public static final String METHOD_AGENTS_FROM_MMC = "agentsFromMmc";
	public static final String METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST = "blacklistCategoryAvailableList";
	public static final String METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION = "blacklistCategoryDeleteSubscription";
	public static final String METHOD_BLACKLIST_CATEGORY_REFRESH = "blacklistCategoryRefresh";
	public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBE = "blacklistCategorySubscribe";
	public static final String METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST = "blacklistCategorySubscribedList";
	public static final String METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE = "blacklistCategoryUnsubscribe";

	public static final String METHOD_CANCEL_PRODUCT = "cancelProduct";
	public static final String METHOD_CHANGE_EXPIRATION_DATE = "changeExpDate";

	public static final String METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF = "clientForwardMessageToSelf";

	public static final String METHOD_DELETE_ACTIVE_LICENSE = "deleteActiveLicense";

	public static final String METHOD_DELETE_AGENTS_IN_GROUP = "deleteAgentsInGroup";

	public static final String METHOD_DELETE_ALL_ACTIVE_LICENSES = "deleteAllActiveLicenses";

	public static final String METHOD_FCM_TOKEN = "fcmToken";
	public static final String METHOD_FCM_TOPIC_TRANSACTION = "fcmTopicTransaction";
	public static final String METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS = "fcmTopicTransactionsToProcess";
	public static final String METHOD_GET_ACTIVE_LICENSE = "getActiveLicense";

	public static final String METHOD_GET_PRODUCTS = "getProducts";
	public static final String METHOD_POST_NETWORK_ACCESS_POINTS = "postNetworkAccessPoints";

	public static final String METHOD_POST_STATS = "postStats";

	public static final String METHOD_POST_WIFI_SESSIONS = "postWifiSessions";

	public static final String METHOD_PUBLISH_DOMAIN_STATS = "publishDaltaVel";

	public static final String METHOD_PURCHASE_PRODUCT = "purchaseProduct";

	public static final String METHOD_REPORT_PURCHASES = "reportPurchases";

	public static final String METHOD_REQUEST_PROBLEM_REPORT = "requestProblemReport";

	public static final String METHOD_ROLLOVER_DCP_KEY = "rolloverDcpKey";

	public static final String METHOD_SEND_FCM_YAML = "sendFcmYaml";

	public static final String METHOD_VERIFY_GROUP = "verifyGroupGuid";

	/**
	 * Content type strings. Nothing in this class reads them.
	 */
	public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";

	public static final String CONTENT_TYPE_APPLICATION_ZIP = "application/zip";

	public static final String CONTENT_TYPE_TEXT_XML = "text/xml";

	/**
	 * Maps each method name to the class of the content carried with it.
	 */
	public static final Map<String, Class<?>> messageClasses;

	/**
	 * Created per instance. SimpleDateFormat keeps parse state and is not thread-safe, so one
	 * message should not be formatted or parsed from several threads at once. The pattern has no
	 * zone, so the default time zone of the JVM applies. For example, 03/07/2021 14:05:09 is read
	 * as March 7 in that zone.
	 */
	public final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

	static {

		// The map is filled locally and published only after it is wrapped, so callers never see a
		// map that can still be changed.
		final Map<String, Class<?>> tmp = new HashMap<>();

		// Product Methods
		tmp.put(METHOD_GET_PRODUCTS, ProductForClient.class);
		// Several product methods share ProductLicenseForClient as their content class. Only the
		// method name tells them apart.
		tmp.put(METHOD_PURCHASE_PRODUCT, ProductLicenseForClient.class);
		tmp.put(METHOD_CANCEL_PRODUCT, ProductLicenseForClient.class);
		tmp.put(METHOD_GET_ACTIVE_LICENSE, ProductLicenseForClient.class);
		tmp.put(METHOD_DELETE_ACTIVE_LICENSE, ProductLicenseForClient.class);
		tmp.put(METHOD_CHANGE_EXPIRATION_DATE, ProductLicenseForClient.class);

		// Post Stats Types
		tmp.put(METHOD_POST_STATS, DomainStatisticResult.class);

		// The token and YAML methods both carry FcmFromClient content.
		tmp.put(METHOD_FCM_TOKEN, FcmFromClient.class);
		tmp.put(METHOD_SEND_FCM_YAML, FcmFromClient.class);
		tmp.put(METHOD_DELETE_ALL_ACTIVE_LICENSES, ProductLicenseForClient.class);

		// Report Purchases
		tmp.put(METHOD_REPORT_PURCHASES, Purchase.class);

		// Blacklist Category Methods
		tmp.put(METHOD_BLACKLIST_CATEGORY_AVAILABLE_LIST, BlacklistCategoryForClient.class);
		tmp.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBED_LIST, BlacklistCategoryForClient.class);

		// Refresh, subscribe and unsubscribe share one content type. Delete-subscription uses
		// BlacklistCategoryForClient, like the list methods.
		tmp.put(METHOD_BLACKLIST_CATEGORY_REFRESH, BlacklistCategoryRefreshForClient.class);
		tmp.put(METHOD_BLACKLIST_CATEGORY_SUBSCRIBE, BlacklistCategoryRefreshForClient.class);
		tmp.put(METHOD_BLACKLIST_CATEGORY_UNSUBSCRIBE, BlacklistCategoryRefreshForClient.class);

		tmp.put(METHOD_BLACKLIST_CATEGORY_DELETE_SUBSCRIPTION, BlacklistCategoryForClient.class);

		// Wifi Connect Session
		tmp.put(METHOD_POST_WIFI_SESSIONS, WifiSessionsResult.class);

		// Network Access Point
		tmp.put(METHOD_POST_NETWORK_ACCESS_POINTS, NetworkAccessPointResult.class);

		// Agent from MMC
		tmp.put(METHOD_AGENTS_FROM_MMC, AgentFromMmc.class);

		// For these entries the content is a bare value rather than a model object: Long for the
		// transaction count and group deletion, and String for the last three.
		tmp.put(METHOD_FCM_TOPIC_TRANSACTIONS_TO_PROCESS, Long.class);

		tmp.put(METHOD_ROLLOVER_DCP_KEY, AgentAuthForClient.class);

		tmp.put(METHOD_CLIENT_FORWARD_MESSAGE_TO_SELF, FcmV1RequestForClient.class);

		tmp.put(METHOD_DELETE_AGENTS_IN_GROUP, Long.class);

		tmp.put(METHOD_VERIFY_GROUP, String.class);

		tmp.put(METHOD_REQUEST_PROBLEM_REPORT, String.class);

		tmp.put(METHOD_PUBLISH_DOMAIN_STATS, String.class);

		// If a key is put twice, the later put replaces the earlier one. Each method name must
		// appear once.
		messageClasses = Collections.unmodifiableMap(tmp);
	}

	/**
	 * Returns the optional administrative notes.
	 * 
	 * @see #setAdminNotes
	 * 
	 * @return A <code>String</code> value providing the notes if they have been
	 *         provided earlier.
	 */
	public String getAdminNotes() {
		return (String) recognizedHeaders.get(AgentRequestHeader.ADMIN_NOTES);
	}

	/**
	 * Returns the blacklist categories, read from a comma-separated header.
	 * 
	 * @return A <code>List</code> object containing the trimmed
	 *         <code>String</code> values, or <code>null</code> if the header is
	 *         missing or empty.
	 */
	public List<String> getBlacklistCategories() {
		// The cast assumes the header was stored as a String, which setBlacklistCategories does.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.BLACKLIST_CATEGORIES);
		if (tmp == null)
			return null;
		if (tmp.isEmpty())
			return null;

		final List<String> result = new ArrayList<>();
		// A single value skips split. With a comma, a value such as "a, b," becomes [a, b],
		// because split drops trailing empty strings. Leading or middle empty items are kept as
		// "".
		if (tmp.contains(",")) {
			final String[] array = tmp.split(",");
			for (final String string : array) {
				result.add(string.trim());
			}
		} else {
			result.add(tmp.trim());
		}

		return result;
	}

	/**
	 * Returns the optional BOKU key.
	 * 
	 * @see #setBokuKey
	 * 
	 * @return A <code>String</code> value providing the BOKU key if it has been
	 *         provided earlier.
	 */
	public String getBokuKey() {
		return (String) recognizedHeaders.get(AgentRequestHeader.BOKU_KEY);
	}

	/**
	 * Returns the FCM token state.
	 * 
	 * @return A <code>String</code> value indicating the state of the FCM
	 *         token.
	 */
	public String getFcmTokenState() {
		return (String) recognizedHeaders.get(AgentRequestHeader.FCM_TOKEN_STATE);
	}

	/**
	 * Returns the license expiration date.
	 * 
	 * @return A <code>Long</code> value representing the license expiration
	 *         date, or 0 if none is present.
	 */
	public Long getLicenseExpirationDate() {
		// A missing header gives 0L rather than null. A present value must be decimal text, or
		// parseLong throws NumberFormatException.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.LICENSE_EXPIRATION_DATE);
		if (tmp == null) {
			return 0L;
		} else {
			return Long.parseLong(tmp);
		}
	}

	/**
	 * Returns the msisdn associated with a phone number.
	 * 
	 * @return A <code>String</code> value representing a phone number.
	 */
	public String getMsisdn() {
		return (String) recognizedHeaders.get(AgentRequestHeader.MSISDN);
	}

	/**
	 * Returns the number of agents that has been requested in a control message
	 * header.
	 * 
	 * @return A <code>int</code> value indicating the number of agents
	 *         requested.
	 * 
	 * @see #setNumberOfAgentsToReturn
	 */
	public int getNumberOfAgentsToReturn() {
		// A missing header means 0. Text that is not an int throws NumberFormatException.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN);
		if (tmp != null) {
			return Integer.parseInt(tmp);
		} else {
			return 0;
		}
	}

	/**
	 * Retrieves the partner header.
	 * 
	 * @return A <code>String</code> value indicating the partner program.
	 */
	public String getPartner() {
		// Returns the stored value unchanged, or null when the header is absent.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.PARTNER);
		if (tmp == null) {
			return null;
		} else {
			return tmp;
		}
	}

	/**
	 * Retrieves the product category header.
	 * 
	 * @return A <code>String</code> value representing the product category if
	 *         one was assigned.
	 */
	public String getProductCategory() {
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_CATEGORY);
		if (tmp == null) {
			return null;
		} else {
			return tmp;
		}
	}

	/**
	 * Retrieves the purchase date from a Request Header with this information
	 * present.
	 * 
	 * @return A<code>Date</code> value representing a date if one is present
	 *         within the headers and can be parsed.
	 */
	public Date getPurchaseDate() {
		// Null and empty both give null. Text that does not match df also gives null rather than
		// an exception, so a caller cannot tell a bad date from a missing one.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.PURCHASE_DATE);
		if (tmp == null || tmp.isEmpty()) {
			return null;
		}
		try {

			return df.parse(tmp);

		} catch (final ParseException e) {
			return null;
		}
	}

	/**
	 * Retrieves the result code from a Request Header.
	 * 
	 * @return A <code>int</code> value representing the result code.
	 * 
	 * @see #setResultCode
	 */
	public int getResultCode() {
		// A missing header gives 0. A present value must parse as an int.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.RESULT_CODE);
		if (tmp != null) {
			return Integer.parseInt(tmp);
		} else {
			return 0;
		}
	}

	/**
	 * Retrieves the result message from a Request Header.
	 * 
	 * @see #setResultMessage
	 * 
	 * @return A <code>String</code> representing the result message.
	 */
	public String getResultMessage() {
		return (String) recognizedHeaders.get(AgentRequestHeader.RESULT_MESSAGE);
	}

	public String getSprintClientId() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_ID);
	}

	public String getSprintClientSecret() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_CLIENT_SECRET);
	}

	public List<ProductBillingMethod> getSupportedBillingMethods() {
		// Same splitting as getBlacklistCategories, but each item goes through valueOf. An unknown
		// or empty name throws IllegalArgumentException, and case must match the enum constant
		// exactly.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.SUPPORTED_BILLING_METHODS);
		if (tmp == null)
			return null;
		if (tmp.isEmpty())
			return null;

		final List<ProductBillingMethod> result = new ArrayList<>();
		if (tmp.contains(",")) {
			final String[] array = tmp.split(",");
			for (final String string : array) {
				result.add(ProductBillingMethod.valueOf(string.trim()));
			}
		} else {
			result.add(ProductBillingMethod.valueOf(tmp.trim()));
		}

		return result;
	}

	/**
	 * Retrieves the system code header from the message.
	 * 
	 * @return A <code>String</code> value with the system code.
	 */
	public String getSystemCode() {
		return (String) recognizedHeaders.get(AgentRequestHeader.SYSTEM_CODE);
	}

	/**
	 * Retrieves the verification token header.
	 * 
	 * @return A <code>String</code> value with a verification message token.
	 */
	public String getVerificationToken() {
		return (String) recognizedHeaders.get(AgentRequestHeader.VERIFICATION_TOKEN);
	}

	/**
	 * Returns a boolean value indicating whether active licenses should be
	 * deleted by token.
	 * 
	 * @return <code>true</code> if active licenses are to be deleted based on a
	 *         token; <code>false</code> if not or if not provided in the
	 *         headers.
	 */
	public boolean isDeleteByToken() {
		// Only a case-insensitive TRUE counts as true. Any other text, including "yes" or "1", is
		// false.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN);
		if (tmp == null) {
			return false;
		} else {
			return tmp.equalsIgnoreCase("TRUE");
		}
	}

	/**
	 * Returns a boolean value indicating whether invisible licenses should be
	 * included when requesting active licenses.
	 * 
	 * @see #setIncludeInvisibleLicenses
	 * 
	 * @return <code>true</code> if invisible licenses should be included;
	 *         <code>false</code> if they should not be included or if not
	 *         provided in the headers.
	 */
	public boolean isIncludeInvisibleLicenses() {
		// Same rule as isDeleteByToken: only TRUE, in any case, means true.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE);
		if (tmp == null) {
			return false;
		} else {
			return tmp.equalsIgnoreCase("TRUE");
		}
	}

	/**
	 * Returns a boolean indicating whether the report-only header is set.
	 * 
	 * @return <code>true</code> if the header is <i>TRUE</i>;
	 *         <code>false</code> otherwise.
	 */
	public boolean isReportOnly() {
		// Absent or any text other than TRUE gives false.
		final String tmp = (String) recognizedHeaders.get(AgentRequestHeader.REPORT_ONLY);
		if (tmp == null) {
			return false;
		} else {
			return tmp.equalsIgnoreCase("TRUE");
		}
	}

	/**
	 * Records optional administrative notes.
	 * 
	 * @param adminNotes
	 *            A <code>String</code> object to provide if administrative
	 *            notes are to be used a call.
	 */
	public void setAdminNotes(final String adminNotes) {
		recognizedHeaders.put(AgentRequestHeader.ADMIN_NOTES, adminNotes);
	}

	/**
	 * Records the blacklist categories as a comma-separated header. A
	 * <code>null</code> or empty list leaves the headers unchanged.
	 * 
	 * @param blackistCategories
	 *            A <code>List</code> of category names.
	 */
	public void setBlacklistCategories(final List<String> blackistCategories) {

		// A null or empty list leaves any earlier value in place instead of clearing it. Items are
		// joined with no spaces, so [a, b] becomes "a,b". Any comma inside an item splits it into
		// two items when read back.
		if (blackistCategories != null && !blackistCategories.isEmpty()) {
			String tmp = "";
			for (final String blackistCategory : blackistCategories) {
				// The comma goes before every item except the first, so there is no leading or
				// trailing separator.
				if (tmp.length() > 0) {
					tmp = TextBuilders.concatTwo(tmp, ",");
				}
				tmp = TextBuilders.concatTwo(tmp, blackistCategory);
			}
			recognizedHeaders.put(AgentRequestHeader.BLACKLIST_CATEGORIES, tmp);
		}
	}

	/**
	 * Records the optional BOKU key.
	 * 
	 * @see #getBokuKey
	 * 
	 * @param bokuKey
	 *            A <code>String</code> object to provide if a BOKU key is to be
	 *            used.
	 */
	public void setBokuKey(final String bokuKey) {
		recognizedHeaders.put(AgentRequestHeader.BOKU_KEY, bokuKey);
	}

	/**
	 * Sets a boolean value indicating whether active licenses should be deleted
	 * by token.
	 * 
	 * @param deleteByToken
	 *            A <code>boolean</code> value indicating whether active
	 *            licenses are to be deleted based on a token.
	 */
	public void setDeleteByToken(final boolean deleteByToken) {
		// Writes FALSE explicitly rather than removing the header. The getter reads both FALSE and
		// an absent header as false.
		if (deleteByToken) {
			recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "TRUE");
		} else {
			recognizedHeaders.put(AgentRequestHeader.DELETE_ACTIVE_LICENSES_BY_TOKEN, "FALSE");
		}
	}

	/**
	 * Sets the FCM token state.
	 * 
	 * @param fcmTokenState
	 *            A <code>String</code> value indicating the state of the FCM
	 *            token.
	 */
	public void setFcmTokenState(final String fcmTokenState) {
		recognizedHeaders.put(AgentRequestHeader.FCM_TOKEN_STATE, fcmTokenState);
	}

	/**
	 * Records a boolean value indicating whether invisible licenses should be
	 * included when requesting active licenses.
	 * 
	 * @see #isIncludeInvisibleLicenses
	 * 
	 * @param includeInvisibleLicenses
	 *            A <code>boolean</code> value indicating whether invisible
	 *            licenses should be included with the results of a call for
	 *            active licenses.
	 */
	public void setIncludeInvisibleLicenses(final boolean includeInvisibleLicenses) {
		// Like setDeleteByToken, false is stored as the text FALSE.
		if (includeInvisibleLicenses) {
			recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "TRUE");
		} else {
			recognizedHeaders.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE, "FALSE");
		}
	}

	/**
	 * Records a license expiration date in the message headers.
	 * 
	 * @param licenseExpirationDate
	 *            A <code>Long</code> value representing a license expiration
	 *            date.
	 */
	public void setLicenseExpirationDate(final Long licenseExpirationDate) {
		recognizedHeaders.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE, licenseExpirationDate);
	}

	/**
	 * Records a msisdn in the headers of the message.
	 * 
	 * @see #getMsisdn
	 * 
	 * @param msisdn
	 *            A <code>String</code> value to associate with a phone number.
	 */
	public void setMsisdn(final String msisdn) {
		recognizedHeaders.put(AgentRequestHeader.MSISDN, msisdn);
	}

	/**
	 * Records the number of agents that is being requested in the message.
	 * 
	 * @see #getNumberOfAgentsToReturn
	 * 
	 * @param numberOfAgentsToReturn
	 *            A <code>int</code> value indicating the number of agents
	 *            requested.
	 */
	public void setNumberOfAgentsToReturn(final int numberOfAgentsToReturn) {
		recognizedHeaders.put(AgentRequestHeader.NUMBER_OF_AGENTS_TO_RETURN, String.valueOf(numberOfAgentsToReturn));
	}

	/**
	 * Records the partner header.
	 * 
	 * @param partner
	 *            A <code>String</code> value indicating the partner program.
	 */
	public void setPartner(final String partner) {
		recognizedHeaders.put(AgentRequestHeader.PARTNER, partner);
	}

	/**
	 * Records the product category header.
	 * 
	 * @param productCategory
	 *            A <code>String</code> value representing the product category
	 *            if one was assigned.
	 */
	public void setProductCategory(final String productCategory) {
		recognizedHeaders.put(AgentRequestHeader.PRODUCT_CATEGORY, productCategory);
	}

	/**
	 * Records the purchase date within the headers.
	 * 
	 * @param purchaseDate
	 *            A<code>Date</code> value representing a date.
	 */
	public void setPurchaseDate(final Date purchaseDate) {
		// Formats with df, so the stored text is exactly what getPurchaseDate can parse back. A
		// null date throws from format.
		recognizedHeaders.put(AgentRequestHeader.PURCHASE_DATE, df.format(purchaseDate));
	}

	/**
	 * Records a result code.
	 * 
	 * @see #getResultCode
	 * 
	 * @param resultCode
	 *            A <code>int</code> representing the result code.
	 */
	public void setResultCode(final int resultCode) {
		recognizedHeaders.put(AgentRequestHeader.RESULT_CODE, String.valueOf(resultCode));
	}

	/**
	 * Records a result message.
	 * 
	 * @see #getResultMessage
	 * 
	 * @param resultMessage
	 *            A <code>String</code> representing the result message.
	 */
	public void setResultMessage(final String resultMessage) {
		recognizedHeaders.put(AgentRequestHeader.RESULT_MESSAGE, resultMessage);
	}

	public void setSprintClientId(final String sprintClientId) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_ID, sprintClientId);
	}

	public void setSprintClientSecret(final String sprintClientSecret) {
		recognizedHeaders.put(AgentRequestHeader.SPRINT_CLIENT_SECRET, sprintClientSecret);
	}

	public void setSupportedBillingMethods(final List<ProductBillingMethod> supportedBillingMethods) {
		// A null or empty list leaves the header unchanged. Names are joined with commas so that
		// getSupportedBillingMethods can rebuild them with valueOf.
		if (supportedBillingMethods != null && !supportedBillingMethods.isEmpty()) {
			String tmp = "";
			for (final ProductBillingMethod supportedBillingMethod : supportedBillingMethods) {
				if (tmp.length() > 0) {
					tmp = TextBuilders.concatTwo(tmp, ",");
				}
				// name() is used so the text matches what valueOf expects when read back.
				tmp = TextBuilders.newStringBuilder(tmp).append(supportedBillingMethod.name()).toString();
			}
			recognizedHeaders.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS, tmp);
		}
	}

	/**
	 * Sets a system code header on the message.
	 * 
	 * @param systemCode
	 *            A <code>String</code> value with a the system code for use with
	 *            records.
	 */
	public void setSystemCode(final String systemCode) {
		recognizedHeaders.put(AgentRequestHeader.SYSTEM_CODE, systemCode);
	}

	/**
	 * Records a verification token header.
	 * 
	 * @param verificationToken
	 *            A <code>String</code> value with a verification message token.
	 */
	public void setVerificationToken(final String verificationToken) {
		recognizedHeaders.put(AgentRequestHeader.VERIFICATION_TOKEN, verificationToken);
	}
}
