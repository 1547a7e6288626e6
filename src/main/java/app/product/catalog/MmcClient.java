/*
 * Sends license, purchase, cancellation and expiry-change requests to the management console (MMC)
 * at the address stored in preferences, and turns the JSON replies into ProductLicense lists or
 * success flags. Each request method first gets a base header map from ParameterMapBuilder, then
 * adds its own headers and, for purchases, a JSON body. It passes everything to sendMessage, which
 * calls the transport and has parseClientMessage decode 200 JSON replies. The item class for each
 * reply is looked up by message type. ProductLicenseForClient items are then wrapped with the
 * grace-period and activation preferences, and most failures come back as null or false rather
 * than as exceptions.
 */
package app.product.catalog;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.cache.manager.VpnServiceCallbacks;
import app.extras.GsonJsonParser;
import app.extras.GsonObjectNode;
import agent.console.ControlMessageSender;
import data.node.JsonPrimitive;
import app.preferences.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class MmcClient {

	public static final Logger logger = MoboLogger.INSTANCE.getLogger(MmcClient.class.getSimpleName());

	/**
	 * Supplies the MMC address for every send and the grace-period and activate-all values passed
	 * to each ProductLicense built here.
	 */
	public PreferenceService preferences;
	/**
	 * Shared by all instances: its list parsing decodes item lists and its gson encodes purchase
	 * bodies.
	 */
	public static GsonJsonParser jsonMapper = new GsonJsonParser();

	public static int retryCount = 5;
	public static int pollIntervalSeconds = 60;
	/**
	 * Source of the base header map that every request method starts from.
	 */
	public ParameterMapBuilder parameterMapBuilder;

	// Whether building the parameter map waits for the agent guid to be stored.
	public final boolean waitForRegistration;
	
	/**
	 * Copied into each Purchase that reportMmcPurchase builds for the request body.
	 */
	public final String billingSource;

	/**
	 * Performs the actual network exchange in sendMessage.
	 */
	public final ControlMessageSender transport;

	public final VpnServiceCallbacks responseSink;

	/**
	 * Function used for parsing client message responses.
	 */
	public static ClientMessage<?> parseClientMessage(ClientControlMessage response, String cmcMessageType) {
		// The message type name selects the class the item list is decoded into, so callers get
		// ProductLicenseForClient items only if the type maps to that class.
		Class<?> classType = ClientControlMessage.messageClasses.get(cmcMessageType);
		String errorCode = null;
		ClientResult clientResult = null;
		List<?> itemList = null;
		String itemListString;
		JSONObject jsonTopLevel;
		
        // The same content text is parsed twice: here for the error and clientResult nodes, and
        // again below with org.json for itemList.
        GsonObjectNode root = (GsonObjectNode) jsonMapper.getObject(response.getContentText());
		
        // Parse out the error node if it exists.
		try{
		    // If reading this node throws a RuntimeException, errorCode stays null and parsing
		    // goes on.
		    errorCode = root.get("error").toString();
		}catch(RuntimeException e){
			logger.debug("JSON Parsing: error is null");
		}
		
		// Parse out the ClientResult node.
		try{
		    // A failed cast, or a value that names no ClientResult constant (valueOf throws
		    // IllegalArgumentException), leaves clientResult null. sendMessage treats a null
		    // result as success.
		    JsonPrimitive crNode = (JsonPrimitive) root.get("clientResult");
			clientResult = ClientResult.valueOf(crNode.asString()); 
			logger.warn("clientResult: {}", clientResult.toString());
		}catch(RuntimeException e){
			logger.warn("JSON Parsing: ClientResult");
		}
		
		// Try parsing the MMC messages/data.
		if (response.getContentText() != null && !response.getContentText().isEmpty()) {
			try {
				// A JSONException here, for example when itemList is absent, leaves itemList null.
				// sendMessage then returns the message as having no items.
				jsonTopLevel = new JSONObject(response.getContentText());
				itemListString = jsonTopLevel.getString("itemList");
				
				// Both a null string and the text "null" become an empty list, so callers can tell
				// "no items" (empty) apart from "unparsable" (null).
				if(itemListString != null && !itemListString.equalsIgnoreCase("null")){
					itemList = jsonMapper.getList(itemListString, classType);
				} else{
					// No items found.
					itemList = new ArrayList<>();
				}
				
				logger.warn("{} itemList size: {}", cmcMessageType, itemList.size());
				
			} catch (JSONException e) {
				logger.warn("itemList Parse Exception: ", e);
			}
		}
		
		
		// Any of the three fields may be null, depending on which parsing step failed.
		return new ClientMessage<>(errorCode, clientResult, itemList);
	}
	
	/**
	 * Function to build and send client message and return results.
	 */
	public ClientMessage<?> sendMessage(ClientControlMessage[] results, Map<String, String> nameValuePairMap, String messageType, byte[] payload, PreferenceService preferences, Logger logger) {

		// ParameterMapBuilder writes "0" when no agent guid is stored, so both null and "0" abort
		// here before anything is sent.
		String agentGuid = nameValuePairMap.get(AgentRequestHeader.AGENT_GUID.getToken());
		logger.warn("doClientMessage agentGuid: {} messageType: {}", agentGuid, messageType);
		if (agentGuid == null || agentGuid.equals("0")) {
			logger.warn("no agent guid found");
			return null;
		}	

		try {
			
			ClientMessage<?> cm = null;

			int i = 0;
            // At most two attempts. Only a 504, a null reply, an IOException or a TimeoutException
            // lead to another try; every other outcome returns at once.
            for (i = 0; i < 2; i++) {
                try {
                    
                    logger.debug("i: {}", i);
                    if (payload != null) {
                        logger.warn("blob size: " + payload.length);
                    }
                    logger.warn("nameValuePairMap size: {}", nameValuePairMap.size());
                    
                    ClientControlMessage m = new ClientControlMessage();                        
                    // The raw reply is stored in results[0] so the caller can inspect it even when
                    // this method returns null.
                    ClientControlMessage resMsg = (ClientControlMessage) transport.send(messageType, preferences.getString(MelvinorPreference.MMC_ADDRESS), nameValuePairMap, payload, true, System.currentTimeMillis() ,m);
                    if (resMsg != null) {
                        results[0] = resMsg;
                        String responseCode = resMsg.getResponseCode();
                        // A missing response code ends the call without a retry.
                        if (responseCode == null || responseCode.equals("")) {
                            logger.error("ERROR: Missing responseCode.");
                            return null;
                        }

                        if (responseCode.equals("200")) {

                            // The content is expected to be JSON.
                            if (resMsg.getContentType().equals("application/json")) {
                                logger.warn("Got client msg: type: {} responseCode: {}", messageType, resMsg.getResponseCode());
                            
                                // The message type is passed on so the item list decodes into the
                                // class registered for it.
                                cm = parseClientMessage(resMsg, messageType);

                                // If we have an itemList.
                                if (cm.getItemList() != null) {

                                    // Check the result code; a missing result counts as success.
                                    if (cm.getClientResult() == null || cm.getClientResult().equals(ClientResult.SUCCESSFUL)) {

                                        // Returned only when the result is SUCCESSFUL or absent. A
                                        // non-success result with a parsed item list returns null
                                        // instead.
                                        return cm;

                                    } else {
                                        logger.error("clientMessage error: {}", cm.getError());
                                        return null;
                                    }

                                } else {
                                    logger.warn("No Items found...");
                                    // A null item list is returned whatever its clientResult is,
                                    // so callers must check both getItemList and getClientResult.
                                    return cm;
                                }
                            } else {
                                logger.error("Invalid content type =" + resMsg.getContentType());
                                // cm is only set by the parse this branch skipped, and earlier
                                // attempts never leave it set, so this returns null.
                                return cm;
                            }

                        } else if (responseCode.equals("504")) {
                            // Retry on gateway timeout.
                            logger.warn("responseCode was 504.");
                            // Goes to the next attempt; a 504 on the second attempt ends the loop
                            // and the method returns null.
                            continue;
                        } else {
                            logger.error("Exception on server side, error code: " + responseCode);
                            // return null and do not continue looping
                            return null;
                        }

                    } else {
                        // A null reply also falls through to the next attempt.
                        logger.error("ClientControlMessage is null but shouldn't be.");
                    }
                } catch (IOException | TimeoutException e) {
                    logger.error("doClientMessage retry exception {}", e.getMessage());
                }
            }

			return null;
		} catch (MessageException e) {
            logger.error("doClientMessage MessageException", e);
		}
		return null;			
	}
	
    /**
	 * Used to map objects to JSON for client communications
	 * @param purchaseList
	 */
    public final byte[] encodePurchases(List<Purchase> purchaseList) throws IOException {

        // The items are sent wrapped in a ClientMessage envelope, so the body has the same shape
        // as the replies.
        ClientMessage<Purchase> message = new ClientMessage<>();
        
        // A null list is replaced by one default Purchase, so the encoded body always holds at
        // least one item.
        if (purchaseList == null) {
            purchaseList = new ArrayList<>();
            purchaseList.add(new Purchase());
        }
        message.setItemList(purchaseList);
        
        String json = jsonMapper.gson.toJson(message);
        if (json != null) {
            logger.info("encodePurchases JSON=" + json);
            // Encoded as UTF-8, so the caller's contentLength counts bytes, not characters.
            return json.getBytes(Charset.forName("UTF-8"));
       }

        logger.error("failed to encode purchase");
        
        return null;
    }

    /**
     * @param purchaseList
     * @param nvpm
     */
    public final byte[] attachPurchaseBody(List<Purchase> purchaseList, Map<String, String> nvpm) {
        // Encoding failures are logged and turned into a null body, not thrown.
        byte[] blob;
        try {
            blob = encodePurchases(purchaseList);
        } catch (IOException e) {
            logger.error("could not encode purchases ", e);
            blob = null;
        }

        if (blob != null) {
            // The content headers are added to the caller's map in place, only when a body exists.
            // For example, a 120-byte body sets contentLength to "120".
            nvpm.put("contentType", "application/json");
            nvpm.put("contentLength", String.valueOf(blob.length));
        }
        
        return blob;
    }

    /**
	 * Fetches the active licenses for a product.
	 * 
	 * @param productId
	 * @return
	 */
	 public List<ProductLicense> getLicenses3(String productId) {
		 logger.debug("getLicenses()");

		 // A one-element array that sendMessage fills with the raw reply. It is not read
		 // afterwards here.
		 ClientControlMessage[] responseAsList = new ClientControlMessage[1];
		 Map<String, String> nvpm;
		 List<ProductLicense> productLicenses = null; 

		 // Basic stuff added in.
		 try {			
			 nvpm = parameterMapBuilder.buildParameterMap(waitForRegistration);	
		 } catch (Exception e) {
			 logger.error("getBasicParameterMap error: " + e);
			 return null;

		 }
		 nvpm.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);

		 nvpm = addIncludeInvisibleParam(nvpm);

		 logger.warn("getLicense, nameValuePairMap: {}", nvpm);

		 // "getActiveLicense" also selects the item class used when the reply is parsed.
		 ClientMessage<?> cm = sendMessage(responseAsList, nvpm, "getActiveLicense", null, preferences, logger);

		 // The method returns null on a failed send, on an empty or missing item list, and when
		 // any license is invalid. The list can still end up empty if no item has the expected
		 // class.
		 if (cm != null) {
			 if (cm.getItemList() != null) {
				 // Now the itemdetails.
				 if (cm.getItemList().size() > 0) {

					 productLicenses = new ArrayList<ProductLicense>();

					 // Parse out the items
					 for (int i = 0; i < cm.getItemList().size(); i++) {

						 if (cm.getItemList().get(i) instanceof ProductLicenseForClient) {
							 ProductLicenseForClient pl = (ProductLicenseForClient) cm.getItemList().get(i); 

							 // A single invalid license discards every license already collected
							 // and makes the whole call return null.
							 if(pl.licenseIsValid()) {

								 // The grace period is read in milliseconds and the activate-all
								 // window in minutes, as their preference names state.
								 ProductLicense g = new ProductLicense(pl, preferences.getLong(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS), preferences.getLong(MelvinorPreference.ACTIVATE_ALL_LICENSES_MINS));

								 productLicenses.add(g);   
							 } else {
								 return null;      		       		
							 }

						 } else {
							 logger.error("Invalid class expected: " + "ProductLicenseForClient" + " was: " + cm.getItemList().get(i).getClass().getName());
						 }
					 }
				 } else {
					 logger.warn("No Licenses for Client.");
				 }
			 }
		 }

		 return productLicenses;
	 }

	/**
	 * waitForRegistration is fixed here and passed to every buildParameterMap call this client
	 * makes.
	 */
	public MmcClient(String billingSource, ParameterMapBuilder builder, PreferenceService prefs, boolean waitForRegistration, ControlMessageSender transport, VpnServiceCallbacks client){
		this.billingSource = billingSource;
		parameterMapBuilder = builder;
		preferences = prefs;
		this.waitForRegistration = waitForRegistration;
		this.transport = transport;
		this.responseSink = client;
	}
	
    /**
     * Helper method to add the include invisible license tag
     * @param nvpm
     */
	public final Map<String, String> addIncludeInvisibleParam(Map<String, String> nvpm) {
	    // Changes the given map in place and returns the same instance for chaining.
	    nvpm.put(AgentRequestHeader.INCLUDE_INVISIBLE_LICENSE.getToken(), "TRUE");
	    return nvpm;
	}
		
	/**
	 * Function call to report a purchase to MMC.
	 * @param pl
	 */
	    public List<ProductLicense> reportMmcPurchase(ProductLicense pl, 
	                                                  com.velledex.common.billing.communications.Purchase purchase,
	                                                  Map<String, String> nvpmIn) {
		// pl must be non-null, since its fields are read before any check.
		logger.warn("MmcPurchaseCommunications purchase: {}", pl.getBokuServiceId());

		
		// When reporting is disabled the method returns null, the same value a failed request
		// gives.
		if (preferences.getBoolean(MelvinorPreference.DISABLE_MMC_REPORTING)) {
			logger.warn("MMC purchase reporting disabled for: {}", pl.getBokuServiceId());
			return null;
		}
		
		ClientControlMessage[] responseAsList = new ClientControlMessage[1];
		// A caller-supplied map is used and changed in place. Only a null map causes a fresh base
		// map to be built.
		Map<String, String> nvpm = nvpmIn;
		List<ProductLicense> productLicenses = null;
		
		// Basic stuff added in.
		if(nvpm == null){
			try {			
				nvpm = parameterMapBuilder.buildParameterMap(waitForRegistration);
			} catch (Exception e) {
				logger.error("getBasicParameterMap error: " + e);
				return null;
			
			}
		}
		
		// Put the additional onto the parameter list.
		Purchase mmcPurchase;
		List<Purchase> purchaseListForRequestRaw;
		String productId = pl.getProductId();
		String licenseId = pl.getLicenseId();
		// The verification token only decides whether a purchase body is attached. The header
		// below carries purchase.purchaseToken.
		String verificationToken = purchase != null ? purchase.verificationToken : null;
		long licenseExpirationDate = pl.getLicenseExpirationDate();

		// Pack up request data
		nvpm.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
		nvpm.put(AgentRequestHeader.LICENSE_ID.getToken(), licenseId);

        nvpm = addIncludeInvisibleParam(nvpm);
		
		// An expiration of -1 means the expiration header is left out.
		if (pl.getLicenseExpirationDate() != -1) {
			nvpm.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE.getToken(), String.valueOf(licenseExpirationDate));
		}
		
		byte[] payload = null;
	    if (purchase != null && !StringUtils.isNullOrEmpty(verificationToken)) {
	        
	        // The header key is VERIFICATION_TOKEN, but the value sent is the purchase token.
	        nvpm.put(AgentRequestHeader.VERIFICATION_TOKEN.getToken(), purchase.purchaseToken);
            logger.warn("purchase nvpm: {} purchase token: {}", AgentRequestHeader.VERIFICATION_TOKEN, purchase.purchaseToken);
		 
            // purchaseTime and the license expiration are epoch milliseconds turned into Dates.
            // The zero and the two nulls fill the remaining constructor slots unchanged.
            mmcPurchase = new Purchase(pl.getLicenseType(), billingSource, productId, licenseId,
                    purchase.purchaseToken, 0, null, null,
                    new Date(purchase.purchaseTime), new Date(licenseExpirationDate));

            purchaseListForRequestRaw = new ArrayList<Purchase>();
            purchaseListForRequestRaw.add(mmcPurchase);
            logger.warn("purchase date: {} exp: {}", mmcPurchase.getPurchaseDate(), mmcPurchase.getExpirationDate());
            // This also adds the contentType and contentLength headers to nvpm before the send.
            payload = attachPurchaseBody(purchaseListForRequestRaw, nvpm);
            if (payload == null) {
                logger.error("Failed to encode purchase result");
                return null;
            }

		}

	    // Purchase date in local time
        Date purchaseDate = new Date();
        // Formats the device's current time in its default time zone as month/day/year with a
        // 24-hour clock. The purchase's own time goes only into the body.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        nvpm.put(AgentRequestHeader.PURCHASE_DATE.getToken(), formatter.format(purchaseDate));
		
		// Send for processing
        ClientMessage<?> clientMessage = sendMessage(responseAsList, nvpm, "purchaseProduct", payload, preferences, logger);
		
		// Parse out the items
		logger.warn("clientMessage: {}", clientMessage);
		// sendMessage returns a non-success result only together with a null item list. So the
		// duplicate checks below can match only in that case.
		if (clientMessage == null) {
		    logger.warn("clientMessage should not be null.");
		    return null;
		}
		
        ClientResult clientResult = clientMessage.getClientResult();

        // Each of these three results means the license already exists, so active licenses are
        // fetched again with getLicenses3 instead of reading this reply's items.
        if (clientResult == ClientResult.DUPLICATE_PRODUCT_LICENSE
                || clientResult == ClientResult.EXISTING_LICENSE_HIGHER_LEVEL
                || clientResult == ClientResult.EXISTING_LICENSE_SAME_LEVEL) {
            logger.warn("This license was already purchased. productId: " + productId + ", licenseId: " + licenseId);
            // Refresh the *purchased* license object.
            return getLicenses3(productId);
        } else {
            @SuppressWarnings("rawtypes")
            List itemList = clientMessage.getItemList();
            // Unlike getLicenses3, items here are not checked with licenseIsValid.
            if (itemList != null && itemList.size() > 0) {
                productLicenses = new ArrayList<ProductLicense>();

                // Parse out the items
                for (int i = 0; i < itemList.size(); i++) {

                    if (itemList.get(i) instanceof ProductLicenseForClient) {
                        ProductLicenseForClient lic = (ProductLicenseForClient) itemList.get(i);

                        ProductLicense g = new ProductLicense(lic, 
                                preferences.getLong(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS), 
                                preferences.getLong(MelvinorPreference.ACTIVATE_ALL_LICENSES_MINS));
      
                        productLicenses.add(g);   

                    } else {
                        // Items of any other class are logged and skipped, so the list may be
                        // shorter than the reply.
                        logger.error("Invalid class expected: " + "ProductLicenseForClient" + " was: " + itemList.get(i).getClass().getName());
                    }
                }
            } else {
                logger.warn("No Licenses for Client");
            }
        }

		// Null when the reply had no items, otherwise one license for each ProductLicenseForClient
		// item.
		return productLicenses;
	}

	/**
	 * Reports a list of purchases to MMC.
	 */
	public boolean reportPurchase2(List<Purchase> purchaseList) {
		
		logger.debug("reportPurchase()");

		// The list is iterated here, so it must be non-null even though attachPurchaseBody could
		// handle null.
		for (Purchase p:purchaseList)
			logger.warn("Report Purchase: {}, expiration: {}", p.getLicenseId(), p.getExpirationDate());

		Map<String, String> nvpm;
		// Basic stuff added in.
		nvpm = parameterMapBuilder.buildParameterMap(waitForRegistration);	

		// Adds the JSON body headers to nvpm. A null blob ends the call before anything is sent.
		byte[] blob = attachPurchaseBody(purchaseList, nvpm);
		
        if (blob == null) {
            return false;
        }

		ClientControlMessage[] responseAsList = new ClientControlMessage[1];
		// Any non-null reply counts as success; no result code or item check is done here.
		if (sendMessage(responseAsList, nvpm, "purchaseProduct", blob, preferences, logger) == null) {
			logger.error("report purchases failed.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Function to cancel the selected subscription.
	 * @param productId
	 * @param licenseId
	 * @param verificationToken
	 * @return
	 */
	public List<ProductLicense> unsubscribe(String productId, String licenseId, String verificationToken, boolean reportOnly) {
		logger.warn("unsubscribe");
		ClientControlMessage[] responseAsList = new ClientControlMessage[1];
		Map<String, String> nvpm;
		List<ProductLicense> productLicenses = null;

		// Basic stuff added in.
		try {			
			nvpm = parameterMapBuilder.buildParameterMap(waitForRegistration);	
		} catch (Exception e) {
			logger.error("getBasicParameterMap error: " + e);
			return null;

		}

		// Put the additional onto the parameter list.
		nvpm.put(AgentRequestHeader.PRODUCT_ID.getToken(), productId);
		nvpm.put(AgentRequestHeader.LICENSE_ID.getToken(), licenseId);
		// REPORT_ONLY is sent only when it is true; otherwise the header is left out entirely.
		nvpm.put(AgentRequestHeader.VERIFICATION_TOKEN.getToken(), verificationToken);
		if (reportOnly) {
		    nvpm.put(AgentRequestHeader.REPORT_ONLY.getToken(), "true");
		}

		nvpm = addIncludeInvisibleParam(nvpm);
		
		// The "cancelProduct" reply is expected to carry the licenses as they stand after the
		// cancel.
		ClientMessage<?> cm = sendMessage(responseAsList, nvpm, "cancelProduct", null, preferences, logger);
		
		// Parse out the items
		if (cm != null) {
			if (cm.getItemList() != null) {
				// Now the itemdetails.
				if (cm.getItemList().size() > 0) {

					productLicenses = new ArrayList<ProductLicense>();

					// Parse out the items
					for (int i = 0; i < cm.getItemList().size(); i++) {

						if (cm.getItemList().get(i) instanceof ProductLicenseForClient) {
							ProductLicenseForClient lic = (ProductLicenseForClient) cm.getItemList().get(i); 
							
							ProductLicense g = new ProductLicense(lic, preferences.getLong(MelvinorPreference.BILLING_SUB_GRACE_PERIOD_MS), preferences.getLong(MelvinorPreference.ACTIVATE_ALL_LICENSES_MINS));
																
							productLicenses.add(g);        		       		
						} else {
							logger.error("Invalid class expected: " + "ProductLicenseForClient" + " was: " + cm.getItemList().get(i).getClass().getName());
						}
					}
					
				} else {
					logger.warn("No Licenses for Client.");
				}
			}
		}

		// Null on failure or when no licenses came back; items of other classes are skipped.
		return productLicenses;
	}
	
	public boolean updateExpiration(ProductLicense pl, long newExpiration) {
		// Logs the current expiration, not the new one.
		logger.warn("updateExpiration: {} {}", pl.getLicenseId(), pl.getLicenseExpirationDate());

		ClientControlMessage[] responseAsList = new ClientControlMessage[1];
		Map<String, String> nvpm;

		// Basic stuff added in.
		try {			
			nvpm = parameterMapBuilder.buildParameterMap(waitForRegistration);
		} catch (Exception e) {
			logger.error("getBasicParameterMap error: " + e);
			return false;

		}

		// Put the additional onto the parameter list.
		nvpm.put(AgentRequestHeader.PRODUCT_ID.getToken(), pl.getProductId());
		nvpm.put(AgentRequestHeader.LICENSE_ID.getToken(), pl.getLicenseId());
		// The new expiration is sent as a decimal string of its long value.
		nvpm.put(AgentRequestHeader.LICENSE_EXPIRATION_DATE.getToken(), String.valueOf(newExpiration));

        nvpm = addIncludeInvisibleParam(nvpm);
		
		ClientMessage<?> cm = sendMessage(responseAsList, nvpm, "changeExpDate", null, preferences, logger);

		// An explicit SUCCESSFUL is required. A missing result, which sendMessage accepts, makes
		// this method return false.
		if (cm == null || cm.getClientResult() == null || !cm.getClientResult().equals(ClientResult.SUCCESSFUL)) {
		    return false;
		} else {
			return true;
		}
	}
}
