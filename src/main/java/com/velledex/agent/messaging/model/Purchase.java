package com.velledex.agent.messaging.model;

import java.util.Date;

/**
 * A purchase as reported to the console (JSON item of a ClientMessage).
 */
public class Purchase {

    private LicenseType licenseType;
    private String billingSource;
    private String productId;
    private String licenseId;
    private String purchaseToken;
    private int purchaseState;
    private String msisdn;
    private String bokuServiceId;
    private Date purchaseDate;
    private Date expirationDate;

    public Purchase() {
    }

    public Purchase(LicenseType licenseType, String billingSource, String productId, String licenseId,
            String purchaseToken, int purchaseState, String msisdn, String bokuServiceId, Date purchaseDate,
            Date expirationDate) {
        this.licenseType = licenseType;
        this.billingSource = billingSource;
        this.productId = productId;
        this.licenseId = licenseId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.msisdn = msisdn;
        this.bokuServiceId = bokuServiceId;
        this.purchaseDate = purchaseDate;
        this.expirationDate = expirationDate;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public String getBillingSource() {
        return billingSource;
    }

    public String getProductId() {
        return productId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
