package com.melvinor.welviza.preload.smf;

import android.content.Context;

import com.evdaro.ms.smf.FrameworkClient;
import com.evdaro.ms.smf.PublicPreferences;
import com.evdaro.ms.smf.exceptions.ClientException;
import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;
import com.evdaro.ms.smf.exceptions.RecoverableAuthException;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;
import com.evdaro.ms.smf.oauth.OAuthToken;
import com.evdaro.ms.smf.oauth.OAuthTokenStore;
import com.evdaro.ms.smf.subscriber.PriceQuote;
import com.evdaro.ms.smf.subscriber.PurchaseRequest;
import com.evdaro.ms.smf.subscriber.SocInfo;
import com.evdaro.ms.smf.subscriber.SubscriberContentManager;
import com.evdaro.ms.smf.subscriber.SubscriberInfo;
import com.evdaro.ms.smf.subscriber.SubscriberManager;
import com.velledex.common.billing.provider.smf.SmfError;
import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.provider.smf.SmfFeatureInfo;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.config.MoboAccountInfo;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.preferences.PreferenceService;

import billing.smf.provider.ErrorResponse;
import billing.smf.provider.LicenseStatus;
import billing.smf.provider.OptionQuery;
import billing.smf.provider.PurchaseResult;
import billing.smf.provider.SmfService;
import billing.smf.provider.SocOrderResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * The carrier (SMF) billing service on Android: every call goes to the carrier's SMF framework
 * app through the SMF SDK, with the OAuth token that app stored for us. Without the framework
 * app, or without its token, each call fails with a wrapped ClientException, so there is no
 * subscriber, no subscription and no licence.
 */
public class AndroidSmfManager implements SmfService {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(AndroidSmfManager.class.getSimpleName());

    /**
     * Request codes of the framework client's own dialogs.
     */
    public enum SMF_CLIENT_DIALOG {
        CLIENT_MISSING_DISABLED_DIALOG_ACTIVITY_RESULT(4101),
        CLIENT_PERMISSION_DIALOG_ACTIVITY_RESULT(4102);

        private final int value;

        SMF_CLIENT_DIALOG(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final ServiceDescriptor serviceDescriptor;
    private final Context context;
    private final PreferenceService preferences;

    public AndroidSmfManager(ServiceDescriptor serviceDescriptor, Context context, PreferenceService preferences) {
        this.serviceDescriptor = serviceDescriptor;
        this.context = context.getApplicationContext();
        this.preferences = preferences;
    }

    /**
     * The dialog request code for a framework client error code.
     */
    public static int getRequestCode(int errorCode) {
        return errorCode == FrameworkClient.CLIENT_MISSING || errorCode == FrameworkClient.CLIENT_DISABLED
                ? SMF_CLIENT_DIALOG.CLIENT_MISSING_DISABLED_DIALOG_ACTIVITY_RESULT.getValue()
                : SMF_CLIENT_DIALOG.CLIENT_PERMISSION_DIALOG_ACTIVITY_RESULT.getValue();
    }

    private SubscriberManager subscriberManager() {
        return SubscriberManager.Companion.get(context);
    }

    /**
     * The framework app's stored client token; no framework app or no token fails the call.
     */
    private OAuthToken token() throws SmfWrappedException {
        int status = FrameworkClient.INSTANCE.isClientAvailable(context);
        if (status != FrameworkClient.SUCCESS) {
            logger.warn("smf: framework client not available: {}", status);
            throw new SmfWrappedException(new ClientException(status + "client_error"));
        }
        OAuthToken token = OAuthTokenStore.Companion.get(context).getAccessTokenForGrant("client_credentials");
        if (token == null || !token.isValid()) {
            throw new SmfWrappedException(new ClientException("no_token"));
        }
        return token;
    }

    private static SmfErrorException toSmfError(com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse response, Exception e) {
        List<SmfError> errors = new ArrayList<>();
        if (response != null) {
            for (com.evdaro.ms.smf.SmfContract.Responses.ErrorResponse.Error error : response.getErrors()) {
                errors.add(new SmfError(error.getCode(), error.getFriendlyDescription(), error.getMessage(), error.getSystem(), error.getSystemCode()));
            }
        }
        return new SmfErrorException(new ErrorResponse(errors), e);
    }

    /**
     * Runs one SDK call; SDK errors become SmfErrorException, anything else SmfWrappedException.
     */
    private interface Call<T> {
        T run(OAuthToken token) throws Exception;
    }

    private <T> T call(Call<T> call) throws SmfErrorException, SmfWrappedException {
        OAuthToken token = token();
        try {
            return call.run(token);
        } catch (GenericErrorException e) {
            throw toSmfError(e.getErrorResponse(), e);
        } catch (MissingParameterException e) {
            throw toSmfError(e.getErrorResponse(), e);
        } catch (RecoverableAuthException e) {
            throw toSmfError(e.getErrorResponse(), e);
        } catch (UnrecoverableAuthException e) {
            throw toSmfError(e.getErrorResponse(), e);
        } catch (Exception e) {
            throw new SmfWrappedException(e);
        }
    }

    private SubscriberInfo subscriber() throws SmfErrorException, SmfWrappedException {
        SubscriberInfo info = call(token -> subscriberManager().getSubscriberInfo(token));
        if (info == null) {
            throw new SmfWrappedException(new ClientException("no_subscriber"));
        }
        return info;
    }

    @Override
    public String getBrandId(boolean forceRefresh) throws NotFoundException, SmfErrorException, SmfWrappedException {
        String brand = subscriber().getBrand();
        if (brand == null) {
            throw new NotFoundException("brand");
        }
        return brand;
    }

    @Override
    public String getBrandName(String brandId, boolean forceRefresh) throws SmfErrorException, SmfWrappedException {
        return subscriber().getBrand();
    }

    @Override
    public String getAccountId(boolean forceRefresh) throws SmfErrorException, SmfWrappedException {
        return subscriber().getVbsId();
    }

    @Override
    public String getSubscriberId(boolean forceRefresh) throws SmfErrorException, SmfWrappedException {
        return subscriber().getSubscriberId();
    }

    @Override
    public MoboAccountInfo getAccountInfo() throws SmfErrorException, SmfWrappedException {
        SubscriberInfo info = subscriber();
        return new MoboAccountInfo(info.getAccountType(), info.getAccountSubtype());
    }

    @Override
    public List<LicenseStatus> getLicenseList(boolean forceRefresh) throws SmfErrorException, SmfWrappedException {
        List<SocInfo> socs = call(token -> subscriberManager().getCurrentOptions(token, null, true));
        List<LicenseStatus> licenses = new ArrayList<>();
        for (SocInfo soc : socs) {
            licenses.add(new LicenseStatus(soc.getCode(), soc.getActiveStatus(), soc.getStartDate(), soc.getExpiryDate()));
        }
        return licenses;
    }

    @Override
    public List<LicenseStatus> getActiveLicenses(boolean forceRefresh) throws SmfErrorException, SmfWrappedException {
        List<LicenseStatus> active = new ArrayList<>();
        for (LicenseStatus license : getLicenseList(forceRefresh)) {
            if (license.activeStatus == SocInfo.STATUS_ACTIVE) {
                active.add(license);
            }
        }
        return active;
    }

    @Override
    public boolean hasActiveSubscription(boolean forceRefresh) throws SmfErrorException, SmfWrappedException {
        return !getActiveLicenses(forceRefresh).isEmpty();
    }

    @Override
    public boolean isRetryableError(Exception e) {
        return e instanceof SmfWrappedException && !(((SmfWrappedException) e).getCause() instanceof ClientException);
    }

    @Override
    public PurchaseResult purchaseLicense(PurchaseRequest purchaseRequest, boolean forceRefresh) throws SmfErrorException, SmfWrappedException {
        com.evdaro.ms.smf.subscriber.SocOrderResult order =
                call(token -> subscriberManager().addOption(token, purchaseRequest.getProductId(), false));
        return new PurchaseResult(order.getSubscriberId(), new PurchaseResult.Expiration(order.getExpirationDate()));
    }

    @Override
    public SocOrderResult addOption(String orderId, boolean isFallback, boolean retry) throws SmfErrorException, SmfWrappedException {
        com.evdaro.ms.smf.subscriber.SocOrderResult order = call(token -> subscriberManager().addOption(token, orderId, isFallback));
        return new SocOrderResult(order.getSocCode(), order.getStartDate(), order.getExpirationDate());
    }

    @Override
    public String cancelOption(String orderId, boolean retry) throws SmfErrorException, SmfWrappedException {
        return call(token -> subscriberManager().removeOption(token, orderId, false)).getSocCode();
    }

    /**
     * The carrier's price quote for the product: its type, the service plans it belongs to and
     * the digital right the subscriber already holds (expiration date, active, recurring).
     */
    @Override
    public OptionQuery checkEligibility(String orderId, String optionCode, boolean retry) throws SmfErrorException, SmfWrappedException {
        String brand = subscriber().getBrand();
        SubscriberContentManager content = SubscriberContentManager.Companion.get(context);
        if (content == null) {
            throw new SmfWrappedException(new ClientException("client_error"));
        }
        PriceQuote quote = call(token -> content.getPriceQuote(token, brand, orderId, null));
        if (quote == null) {
            return null;
        }
        PriceQuote.DigitalRight right = quote.getDigitalRight();
        OptionQuery.OptionDetail detail = right == null ? null
                : new OptionQuery.OptionDetail(right.getExpirationDate(), right.isActive(), right.isMrc());
        return new OptionQuery(quote.getType(), quote.getServicePlanIds(), detail);
    }

    @Override
    public List<SmfFeatureInfo> getFeatureList(boolean isTMOBrand, boolean forceRefresh) throws SmfWrappedException, SmfErrorException {
        List<SmfFeatureInfo> features = new ArrayList<>();
        for (LicenseStatus license : getActiveLicenses(forceRefresh)) {
            features.add(new SmfFeatureInfo("ACTIVE", false, null, SmfFeatureInfo.SmfFeatureInfoStatus.ACTIVE,
                    Collections.singletonList(license.code)));
        }
        return features;
    }

    @Override
    public void clearCache() {
        PublicPreferences.Companion.get(context).clearCache();
    }

    @Override
    public boolean isReady() {
        return isAvailable();
    }

    @Override
    public boolean isAvailable() {
        return FrameworkClient.INSTANCE.isClientAvailable(context) == FrameworkClient.SUCCESS;
    }
}
