/*
 * Contract for the SMF calls the billing provider makes: account and brand lookups, license and
 * feature lists, purchases, and option eligibility, add and cancel. Lookups take a forceRefresh
 * flag, next to a clearCache method, and option calls take a retry flag. Failures arrive as
 * SmfErrorException, whose ErrorResponse lists SmfError entries, or as SmfWrappedException.
 */
package billing.smf.provider;

import com.evdaro.ms.smf.subscriber.PurchaseRequest;
import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.provider.smf.SmfFeatureInfo;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.config.MoboAccountInfo;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.List;

public interface SmfService {
    String getBrandId(boolean forceRefresh) throws NotFoundException, SmfErrorException, SmfWrappedException;

    String getBrandName(String brandId, boolean forceRefresh) throws SmfErrorException, SmfWrappedException;

    String getAccountId(boolean forceRefresh) throws SmfErrorException, SmfWrappedException;

    List<LicenseStatus> getLicenseList(boolean forceRefresh) throws SmfErrorException, SmfWrappedException;

    boolean isRetryableError(Exception e);

    boolean hasActiveSubscription(boolean forceRefresh) throws SmfErrorException, SmfWrappedException;

    /**
     * PurchaseRunnable builds the request from a license's service id and treats every exception
     * thrown here as a failed purchase.
     */
    PurchaseResult purchaseLicense(PurchaseRequest purchaseRequest, boolean forceRefresh) throws SmfErrorException, SmfWrappedException;

    List<SmfFeatureInfo> getFeatureList(boolean isTMOBrand, boolean forceRefresh) throws SmfWrappedException, SmfErrorException;

    OptionQuery checkEligibility(String orderId, String optionCode, boolean retry) throws SmfErrorException, SmfWrappedException;

    void clearCache();

    String cancelOption(String orderId, boolean retry) throws SmfErrorException, SmfWrappedException ;

    List<LicenseStatus> getActiveLicenses(boolean forceRefresh) throws SmfErrorException, SmfWrappedException;

    /**
     * AddOptionRunnable passes the license's service id as orderId and expects the returned code
     * to equal it.
     */
    SocOrderResult addOption(String orderId, boolean isFallback, boolean retry) throws SmfErrorException, SmfWrappedException;

    boolean isReady();

    MoboAccountInfo getAccountInfo() throws SmfErrorException, SmfWrappedException;

    String getSubscriberId(boolean forceRefresh) throws SmfErrorException, SmfWrappedException;

    boolean isAvailable();
}
