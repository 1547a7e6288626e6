/*
 * Builds the header map that every console request starts from: agent and device guids, agent
 * version and build, owner guid, package name, partner, NAI, brand, and the supported billing
 * methods minus the premium-service ones. Values come from preferences and from the global config
 * returned by MoboConfigInstance. Building can first poll preferences until an agent guid is
 * stored, and it updates the shared ManagementConsoleManager.deviceGuid. The constructor also
 * copies a PR email from the configured brand list into preferences when a brand override is set
 * and no email is stored yet.
 */
package app.product.catalog;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.billing.MismatchedSubscriberException;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.config.MccMncBrand;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.utilities.DeviceGuid;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.Partner;
import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.TelephonyDeviceInfo;
import app.preferences.PreferenceService;
import agent.console.ManagementConsoleManager;
import app.preferences.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ParameterMapBuilder {
	
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ParameterMapBuilder.class.getSimpleName());
    public final PreferenceService preferences;
	/**
	 * Sent unchanged as the PACKAGE_NAME header.
	 */
	public String packageName;
	
	/**
	 * Loaded once from the global config in the constructor and used only for the PR email lookup.
	 */
	public List<MccMncBrand> brands;
    public final TelephonyDeviceInfo sessionInfo;

	public ParameterMapBuilder(String packageName, TelephonyDeviceInfo sessionInfo, PreferenceService preferenceService) {
		this.packageName = packageName;

		this.sessionInfo = sessionInfo;
		preferences = preferenceService;
		
		GlobalConfig mc = MoboConfigInstance.get().getGlobal();
		brands = mc.getMccMncBrandsConfig().getMccMncBrands();
		String brandOverride = getBrandOverride();
		// The email lookup runs only when a brand override is configured and no PR email is
		// stored.
		if(!StringUtils.isNullOrEmpty(brandOverride)){
			// Is email already set?
			if(StringUtils.isNullOrEmpty(preferences.getString(MelvinorPreference.PR_EMAIL))){
				for(MccMncBrand brand:brands){
					// Brands match without regard to case. If several brands match, each one with
					// an email writes in turn, so the last match wins.
					if(brand.getBrand().equalsIgnoreCase(brandOverride)){
						String email = brand.getPrEmail();
						if(email != null && !email.isEmpty()){
							MelvinorPreference pref = MelvinorPreference.PR_EMAIL;
							// Skips the write when the stored email already equals this one,
							// ignoring case.
							if(!preferences.getString(pref).equalsIgnoreCase(email)){
								logger.warn("PrEmail: found email: {}", brand.getPrEmail());
								preferences.putString(pref, brand.getPrEmail());
							}
						}
					}
				}
			}	
		}	
	}
	
	
	/**
	 * @param productBillingMethod
	 * 
	 *  Whether the billing method is one of the premium service billing methods.
	 *   
	 */
	public boolean isPremiumServiceBilling(String productBillingMethod) {		
		// Compares by equals on the given value, so productBillingMethod must be non-null.
		return (productBillingMethod.equals(ProductBillingMethod.SPRINT_PREMIUM_SERVICE_IOS) || productBillingMethod.equals(ProductBillingMethod.TMO_PREMIUM_SERVICE_IOS) || productBillingMethod.equals(ProductBillingMethod.DISH_PREMIUM_SERVICE_IOS));
	}

	/**
	 * Function to build and return basic parameter map for mmc communications.
	 * @return Map<String, String>
	 */
	 public Map<String, String> buildParameterMap(boolean isForce) {
	     
		 try {
             // registrationCall is always false on this path.
             return buildRequestParams(isForce, false);
         } catch (MissingPermissionException | SmfWrappedException | MismatchedSubscriberException e) {
             logger.warn("Error building parameter map", e);
         }
		 
		 // Null is returned for all three checked exceptions, so callers must handle a null map.
		 return null;
	 }
	 

	/**
	 * Function to build the request parameters for a client message.
	 */
	public Map<String, String> buildRequestParams(boolean isForce, boolean registrationCall)
			throws MissingPermissionException, SmfWrappedException, MismatchedSubscriberException {
		// A new map is built on every call, so callers may change it freely.
		Map<String, String> nameValuePairMap = new HashMap<String, String>();
		// Wait for the agent guid to be stored, up to the configured timeout
		if (isForce) {
			// Polls once per second until an agent guid is stored or the timeout is used up. For
			// example, a 5000 ms timeout allows at most five one-second sleeps before going on
			// without a guid. A timeout of zero or less skips the wait.
			long elapsedTime = 0;
	
			long timeout = MoboConfigInstance.get().getGlobal().getMmcRegistrationWaitTimeoutMillis();
			long waitInterval = 1000;
			while (elapsedTime < timeout) {
	
				if (preferences.getString(MelvinorPreference.MMC_AGENT_GUID).isEmpty()) {
					try {
						Thread.sleep(waitInterval);
					} catch (InterruptedException e) {
						// An interrupted wait still counts toward the timeout
					}
					elapsedTime += waitInterval;
				} else {
					break;
				}
			}
		}
		// "0" marks a missing agent guid; MmcClient.sendMessage refuses to send with it.
		nameValuePairMap.put(AgentRequestHeader.AGENT_GUID.getToken(), StringUtils.defaultIfEmpty(preferences.getString(MelvinorPreference.MMC_AGENT_GUID), "0"));

		// Also stores the device guid in the static ManagementConsoleManager field as a side
		// effect of building the map.
		ManagementConsoleManager.deviceGuid = DeviceGuid.getOrCreate(null, ManagementConsoleManager.phoneNumber, preferences);
		nameValuePairMap.put(AgentRequestHeader.DEVICE_GUID.getToken(), ManagementConsoleManager.deviceGuid.value);
		
        nameValuePairMap.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion()));
        
        nameValuePairMap.put(AgentRequestHeader.AGENT_BUILD.getToken(), MoboConfig.getCurrentVersion());
        
        // Always sends the text of an empty map ("{}").
        nameValuePairMap.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), new HashMap<String, String>().toString());

        // Owner guid, or "0" if none is stored
        nameValuePairMap.put(AgentRequestHeader.OWNER_GUID.getToken(), StringUtils.defaultIfEmpty(getOwnerGuid(), "0"));
        // Always "false", whatever isForce is.
        nameValuePairMap.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
		nameValuePairMap.put(AgentRequestHeader.PACKAGE_NAME.getToken(), packageName);

		nameValuePairMap.put(AgentRequestHeader.PARTNER.getToken(), getPartner());
		
        String nai = getNai(registrationCall);
        // getNai always returns a string with "@", so this header is always set.
        if(nai != null && !nai.isEmpty()){
            nameValuePairMap.put(AgentRequestHeader.SPRINT_NAI.getToken(), nai);
        }

        // The flag is read, but phone numbers are not added
	    MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc();

        // Only the entries added so far are logged; brand and billing methods come after.
        for (String key : nameValuePairMap.keySet()) {        
            logger.debug("{}: {}", key, nameValuePairMap.get(key));
	    }
        
        String brand = getBrand();
		// The brand header is left out when the config brand is empty.
		if (!StringUtils.isNullOrEmpty(brand)) {
            nameValuePairMap.put(AgentRequestHeader.PRODUCT_BRAND.getToken(), brand);
        }		

		// Filter out premium service billing methods.
		String[] tempSet = MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().values().toArray(new String[0]);
		StringBuilder builder = new StringBuilder();
		
		for (String billMethod : tempSet) {
			if (!isPremiumServiceBilling(billMethod)) { // Check if not a premium service billing method.
				builder.append(billMethod);
				builder.append(",");
			}
		}
		// Delete the trailing comma
		if (builder.length() > 0) {
			// Removes the comma after the last kept method. For example, X and Y give "X,Y," and
			// then "X,Y". With none kept the header is an empty string.
			builder.deleteCharAt(builder.length() - 1);
		}
		logger.warn("getProductBillingMethods: {}", builder.toString());
        nameValuePairMap.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS.getToken(), builder.toString());

        logger.warn("ClientRecord: paramMap: {}", nameValuePairMap.toString());

        return nameValuePairMap;		
	}
	
    /**
     * Returns the configured brand, or an empty string when none is set.
     */
    public String getBrand() throws MissingPermissionException {
		GlobalConfig mc = MoboConfigInstance.get().getGlobal();
		String brandFromConfig = mc.getBrand();
		if (!brandFromConfig.isEmpty()) {
			return brandFromConfig;
		}
		return "";
	}
    
    /**
     * Joins the stored AOID number, an "@" and the domain from config. registrationCall does not
     * change the result.
     */
    public String getNai(boolean registrationCall) throws MissingPermissionException, SmfWrappedException {
            // NAI is the AOID with the domain from config
            return preferences.getLong(MelvinorPreference.AOID) + "@" + MoboConfigInstance.get().getGlobal().getNaiDomain();
    }
      
	/**
	 * The override comes from the brand section of the global config, not from preferences.
	 */
	public String getBrandOverride(){
		GlobalConfig mc = MoboConfigInstance.get().getGlobal();
		return mc.getMccMncBrandsConfig().getBrandOverride();	
	}
	
	public void reset(){
		
	}

    /**
     * Used to retrieve saved owner guid
     * 
     * @return String stored in shared prefs if exists
     */
    public String getOwnerGuid() {
        // May be empty; buildRequestParams sends "0" in that case.
        return preferences.getString(MelvinorPreference.MMC_OWNER_GUID);
    }
    
    /**
     * Falls back to the MELVINOR partner name when no partner is configured.
     */
    public String getPartner() {
        // An empty configured partner falls back to the MELVINOR enum name.
        GlobalConfig mc = MoboConfigInstance.get().getGlobal();
        String partner = mc.getPartner();
        if (!partner.isEmpty()) {
            return partner;
        }
        return Partner.MELVINOR.name();
    }

}
