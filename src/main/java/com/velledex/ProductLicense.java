package com.velledex;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.utilities.logging.MoboLogger;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * A client-side license for a product.
 * <p/>
 *
 * @see ProductLicenseForClient
 * @see LicenseType
 */
public class ProductLicense implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ProductLicense.class.getSimpleName());

    // Default developer-option time in minutes; 0 disables it.
    public static final int DEFAULT_DEV_OPTION_MIN = 0;

    /**
     * The unique ID of this license.
     */
    private String licenseId;
    /**
     * This is the productId from the product object that this is related to.
     */
    private String productId;
    /**
     * This is the enum value indicating what kind of license this is.
     */
    private LicenseType licenseType;
    /**
     * The duration of this license.
     */
    private String licenseDuration;
    /**
     * The name of the license type.
     */
    private String licenseName;
    /**
     * This is the short description of the product and/or the license.
     */
    private String shortDescription;
    /**
     * This is a longer description of the product.
     */
    private String longDescription;
    /**
     * This is the text to display in connection with the inactive purchase button.
     */
    private String purchaseButtonTextInactive;

    /**
     * This is the text to display in connection with the active purchase button.
     */
    private String purchaseButtonTextActive;

    /**
     * This is price of the license.
     */
    private BigDecimal productPrice;

    /**
     * The hierarchy level of this license.
     */
    private int licenseLevel;
    /**
     * The display sequence of this license; a negative value makes it invisible.
     */
    private int displaySequence;
    /**
     * This is a flag which identifies when the current license and/or service is available for
     * purchase.
     */
    private boolean availableForPurchase;
    /**
     * This is a timestamp that indicates when the license expires.
     */
    private long licenseExpirationDate;
    /**
     * This is a timestamp that indicates when the license was cancelled; zero if it was not.
     */
    private long cancelledDate;
    /**
     * This is a flag which indicates whether this has been resubscribed.
     */
    private boolean resubscribed;
    /**
     * This is the date when the entry was first created.
     */
    private Date createDate;
    /**
     * This is the date and time when the fields were last changed for this license.
     */
    private Date updateDate;
    /**
     * This is the msisdn of the user this license was issued to.
     */
    private String msisdn;
    /**
     * This is the boku service Id for the product/license.
     */
    private String bokuServiceId;
    /**
     * This is the billing method used for purchasing.
     */
    private ProductBillingMethod productBillingMethod;
    /**
     * Extra time added after expiry for subscriptions that are not cancelled; fixed when the
     * object is built.
     */
    private final long subExpirationGracePeriodMS;
    /**
     * The object id.
     */
    private Long oid;
    /**
     * The object version id.
     */
    private long rowVersion;
    /**
     * A flag to indicate if the current product is available on the device or not.
     * By default this is set to false.
     */
    private boolean availableOnDevice;
    /**
     * invisibleLicense so that we can ignore the license from client-server
     */
    private boolean invisibleLicense;
    /**
     * The expiration date as it was last verified.
     */
    private long lastVerifiedExpirationDate;

    private long trialPeriodMS;

    private String promoText01;

    private MMC_REPORT_TYPE reportLicenseToMMC;


    public ProductLicense(long subExpirationGracePeriodMS) {
        super();
        this.subExpirationGracePeriodMS = subExpirationGracePeriodMS;
    }

    /**
     * The license types that count as in-app purchases.
     */
    private static final Set<LicenseType> IAP_LICENSES = new HashSet<LicenseType>() {
        {
            add(LicenseType.SUBSCRIPTION);
            add(LicenseType.SINGLE_REGULAR);
            add(LicenseType.SOC_SUBSCRIPTION);
            add(LicenseType.SOC_SINGLE);
        }
    };

    /**
     * Enables the license for the given developer-option time and clears its cancellation.
     *
     * @param developerOptionMinutes The length of time in minutes to set the license to be active for.
     */
    private void enableLicense(long developerOptionMinutes) {
        long now = System.currentTimeMillis();
        setLicenseExpirationDate(now + TimeUnit.MINUTES.toMillis(developerOptionMinutes), true);
        setCancelledDate(0L);
    }

    /**
     * @return the number of days until the expiration. If the license does NOT have an expiration
     * date then 0 days is returned.
     */
    public int daysUntilExpirationDate() {
        int numDays = 0;
        long expDate = getLicenseExpirationDate();
        if (expDate > 0L) {
            long now = System.currentTimeMillis();
            if (expDate > now) {
                long days = Math.abs(expDate - now);
                days = days / 86400000L;
                numDays = (int) days;
            }
        }
        return numDays;
    }

    /**
     * An expiry of zero or less is treated as already passed, so such a license always reports
     * expired. Only subscription types that are not cancelled get the grace period added; for
     * example, an expiry of 1000 ms with a 500 ms grace holds until 1500.
     */
    public boolean expired() {
        long expDate = getLicenseExpirationDate();
        if (expDate > 0L) {
            if (licenseType == LicenseType.SUBSCRIPTION
                    || licenseType == LicenseType.SOC_SUBSCRIPTION) {
                if (cancelledDate == 0L) { // NOTE: a cancelled license gets no grace period
                    long gracePeriodDate = expDate + subExpirationGracePeriodMS;
                    LOGGER.warn("License: expirationDate: {} using gracePeriod: {}",
                            expDate, gracePeriodDate);
                    expDate = gracePeriodDate;
                } else {
                    LOGGER.warn("License: expirationDate: {} no grace period", expDate);
                }
            } else {
                LOGGER.warn("License: expirationDate: {} no grace period", expDate);
            }
        }
        return System.currentTimeMillis() > expDate;
    }

    public String getBokuServiceId() {
        return bokuServiceId;
    }

    public long getCancelledDate() {
        return cancelledDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public int getDisplaySequence() {
        return displaySequence;
    }

    public long getLastVerifiedExpirationDate() {
        return lastVerifiedExpirationDate;
    }

    public String getLicenseDuration() {
        return licenseDuration;
    }

    public long getLicenseExpirationDate() {
        return licenseExpirationDate;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public int getLicenseLevel() {
        return licenseLevel;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public Long getOid() {
        return oid;
    }

    public ProductBillingMethod getProductBillingMethod() {
        return productBillingMethod;
    }

    public String getProductId() {
        return productId;
    }

    public BigDecimal getProductPrice() {
        return productPrice;
    }

    public String getPromoText01() {
        return promoText01;
    }

    public String getPurchaseButtonTextActive() {
        return purchaseButtonTextActive;
    }

    public String getPurchaseButtonTextInactive() {
        return purchaseButtonTextInactive;
    }

    public MMC_REPORT_TYPE getReportLicenseToMMC() {
        return reportLicenseToMMC;
    }

    public long getRowVersion() {
        return rowVersion;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    private static final int SOC_LENGTH = 8;

    /**
     * Returns the last 8 characters. An id shorter than 8 makes the start index negative, and the
     * exception is caught so the whole id comes back. A null id throws a NullPointerException,
     * which is not caught.
     */
    public String getSocFromServiceId() {
        try {
            final int socStartPos = bokuServiceId.length() - SOC_LENGTH;
            return bokuServiceId.substring(socStartPos);
        } catch (StringIndexOutOfBoundsException e) {
            return bokuServiceId;
        }
    }

    public long getTrialPeriodMS() {
        return trialPeriodMS;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public boolean hasCancelledDate() {
        return cancelledDate > 0L;
    }

    /**
     * True only when a real expiry exists and it matches the last verified one.
     */
    public boolean hasVerifiedExpiration() {
        return licenseExpirationDate > 0 && licenseExpirationDate == lastVerifiedExpirationDate;
    }

    public boolean isAvailableForPurchase() {
        return availableForPurchase;
    }

    public boolean isAvailableOnDevice() {
        return availableOnDevice;
    }

    /**
     * Any non-zero value counts as cancelled, including a negative one; hasCancelledDate accepts
     * only positive values.
     */
    public boolean isCancelled() {
        return cancelledDate != 0L;
    }

    public boolean isInAppPurchase() {
        return IAP_LICENSES.contains(licenseType);
    }

    /**
     * @return invisibleLicense on server OR sequence is < 0.
     */
    public boolean isInvisibleLicense() {
        return invisibleLicense || displaySequence < 0;
    }

    public boolean isResubscribed() {
        return resubscribed;
    }

    /**
     * Descriptions, button texts and msisdn are not needed for the license to be valid.
     */
    public boolean licenseIsValid() {
        boolean valid = false;
        if (productId != null && licenseId != null && licenseType != null
                && licenseDuration != null && licenseName != null && productPrice != null
                && bokuServiceId != null
                && productBillingMethod != null) {
            valid = true;
        }
        return valid;
    }

    public void setAvailableForPurchase(boolean availableForPurchase) {
        this.availableForPurchase = availableForPurchase;
    }

    public void setAvailableOnDevice(boolean availableOnDevice) {
        this.availableOnDevice = availableOnDevice;
    }

    public void setBokuServiceId(String bokuServiceId) {
        this.bokuServiceId = bokuServiceId;
    }

    public void setCancelledDate(long cancelledDate) {
        this.cancelledDate = cancelledDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setDisplaySequence(int displaySequence) {
        this.displaySequence = displaySequence;
    }

    public void setInvisibleLicense(boolean invisibleLicense) {
        this.invisibleLicense = invisibleLicense;
    }

    public void setLastVerifiedExpirationDate(long lastVerifiedExpirationDate) {
        this.lastVerifiedExpirationDate = lastVerifiedExpirationDate;
    }

    public void setLicenseDuration(String licenseDuration) {
        this.licenseDuration = licenseDuration;
    }

    /**
     * Passing true records the new expiry as verified too, which makes hasVerifiedExpiration true
     * for a positive date.
     */
    public void setLicenseExpirationDate(long licenseExpirationDate,
                                         boolean updateLastVerifiedExpirationDate) {
        this.licenseExpirationDate = licenseExpirationDate;
        if (updateLastVerifiedExpirationDate) {
            setLastVerifiedExpirationDate(licenseExpirationDate);
        }
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setLicenseLevel(int licenseLevel) {
        this.licenseLevel = licenseLevel;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public void setProductBillingMethod(ProductBillingMethod productBillingMethod) {
        this.productBillingMethod = productBillingMethod;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductPrice(BigDecimal productPrice) {
        this.productPrice = productPrice;
    }

    public void setPromoText01(String promoText01) {
        this.promoText01 = promoText01;
    }

    public void setPurchaseButtonTextActive(String purchaseButtonTextActive) {
        this.purchaseButtonTextActive = purchaseButtonTextActive;
    }

    public void setPurchaseButtonTextInactive(String purchaseButtonTextInactive) {
        this.purchaseButtonTextInactive = purchaseButtonTextInactive;
    }

    public void setReportLicenseToMMC(MMC_REPORT_TYPE reportLicenseToMMC) {
        this.reportLicenseToMMC = reportLicenseToMMC;
    }

    public void setResubscribed(boolean resubscribed) {
        this.resubscribed = resubscribed;
    }

    public void setRowVersion(long rowVersion) {
        this.rowVersion = rowVersion;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setTrialPeriodMS(long trialPeriodMS) {
        this.trialPeriodMS = trialPeriodMS;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * A zero expiry or cancel date prints as "No". Null createDate, updateDate or
     * reportLicenseToMMC would throw here, since none of them is checked for null.
     */
    @Override
    public String toString() {
        String expirationDateStr;
        String cancelledStr;

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        if (licenseExpirationDate == 0) {
            expirationDateStr = "No";
        } else {
            expirationDateStr = dateFormat.format(new Date(licenseExpirationDate));
        }
        if (cancelledDate == 0) {
            cancelledStr = "No";
        } else {
            cancelledStr = dateFormat.format(new Date(cancelledDate));
        }
        return new StringBuilder("Product ID: ").append(this.productId)
                .append(" availableForPurchase: ").append(this.availableForPurchase)
                .append(" licenseId: ").append(this.licenseId)
                .append(" licenseType: ").append(this.licenseType)
                .append(" licenseDuration: ").append(this.licenseDuration)
                .append(" licenseName: ").append(this.licenseName)
                .append(" Price: ").append(this.productPrice)
                .append(" Level: ").append(this.licenseLevel)
                .append(" displaySequence: ").append(this.displaySequence)
                .append(" licenseExpirationDate: ").append(expirationDateStr)
                .append(" Cancelled: ").append(cancelledStr)
                .append(" createDate: ").append(dateFormat.format(this.createDate))
                .append(" updateDate: ").append(dateFormat.format(this.updateDate))
                .append(" msisdn: ").append(this.msisdn)
                .append(" Service Id: ").append(this.bokuServiceId)
                .append(" shortDescription: ").append(this.shortDescription)
                .append(" longDescription: ").append(this.longDescription)
                .append(" purchaseButtonTextInactive: ").append(this.purchaseButtonTextInactive)
                .append(" purchaseButtonTextActive: ").append(this.purchaseButtonTextActive)
                .append(" promoText01: ").append(this.promoText01)
                .append(" productBillingMethod: ").append(this.productBillingMethod == null ? "null" : this.productBillingMethod.name())
                .append(", isResubscribed: ").append(this.resubscribed)
                .append(", availableOnDevice: ").append(availableOnDevice)
                .append(", rowVersion: ").append(rowVersion)
                .append(", trialPeriodMS: ").append(trialPeriodMS)
                .append(", reportToMmc").append(reportLicenseToMMC.getValue())
                .append(", lastExpirationDate").append(lastVerifiedExpirationDate)
                .toString();
    }

    /**
     * Copies a server-side license into a client-side license.
     *
     * @see ProductLicenseForClient
     */
    public ProductLicense(ProductLicenseForClient psfc, long subExpirationGracePeriodMS,
                          long devOptionTimeMin) {
        super();
        this.subExpirationGracePeriodMS = subExpirationGracePeriodMS;
        setOid(psfc.getOid());
        setProductId(psfc.getProductId());
        setLicenseId(psfc.getLicenseId());
        setLicenseType(psfc.getLicenseType());
        setLicenseDuration(psfc.getLicenseDuration());
        setLicenseName(psfc.getLicenseName());
        setShortDescription(psfc.getShortDescription());
        setLongDescription(psfc.getLongDescription());
        setPurchaseButtonTextInactive(psfc.getPurchaseButtonTextInactive());
        setPurchaseButtonTextActive(psfc.getPurchaseButtonTextActive());
        setProductPrice(psfc.getProductPrice());
        setLicenseLevel(psfc.getLicenseLevel());
        setAvailableForPurchase(psfc.isAvailableForPurchase());
        setLicenseExpirationDate(psfc.getLicenseExpirationDate(), false);
        setCancelledDate(psfc.getCancelledDate());
        setCreateDate(psfc.getCreateDate());
        setUpdateDate(psfc.getUpdateDate());
        setMsisdn(psfc.getMsisdn());
        setBokuServiceId(psfc.getBokuServiceId());
        setProductBillingMethod(psfc.getProductBillingMethod());
        setResubscribed(psfc.isResubscribed());
        setPromoText01(psfc.getPromoText01());
        setDisplaySequence(psfc.getDisplaySequence());
        setInvisibleLicense(psfc.isInvisibleLicense());
        setRowVersion(psfc.getRowVersion());
        setReportLicenseToMMC(MMC_REPORT_TYPE.NOT_NEEDED);
        setLastVerifiedExpirationDate(0L);
        if (devOptionTimeMin != 0L) {
            enableLicense(devOptionTimeMin);
        }
    }

    /**
     * The int values are the form given out by getValue; keep them as they are when adding
     * entries.
     */
    public enum MMC_REPORT_TYPE {
        NOT_NEEDED(0), PURCHASE(1), EXPIRATION(2), UNSUBSCRIBE(3);

        private final int value;

        MMC_REPORT_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
