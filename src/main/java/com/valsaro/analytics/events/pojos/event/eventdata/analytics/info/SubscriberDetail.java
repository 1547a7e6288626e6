package com.valsaro.analytics.events.pojos.event.eventdata.analytics.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>Subscriber account details.</p>
 *
 */
public class SubscriberDetail {

    /**
     * Every field carries both SerializedName and Expose, so Gson writes it under the snake_case
     * key even when configured to serialize only exposed fields. Renaming a Java field never
     * changes the wire key; changing the annotation string does.
     */
    @SerializedName("account_start_date")
    @Expose
    private java.util.Date accountStartDate;

    @SerializedName("account_status")
    @Expose
    private String accountStatus;

    @SerializedName("account_sub_type")
    @Expose
    private String accountSubType;

    @SerializedName("account_type")
    @Expose
    private String accountType;

    @SerializedName("billing_end_date")
    @Expose
    private java.util.Date billingEndDate;

    @SerializedName("billing_start_date")
    @Expose
    private java.util.Date billingStartDate;

    @SerializedName("customer_type")
    @Expose
    private String customerType;

    /**
     * Boxed Boolean so that an absent key stays null rather than false; callers must handle three
     * states before unboxing.
     */
    @SerializedName("is_throttled")
    @Expose
    private Boolean isThrottled;

    @SerializedName("message_eligibility")
    @Expose
    private String messageEligibility;

    /**
     * Boxed like isThrottled; null means the key was missing, not that messaging is off.
     */
    @SerializedName("message_enabled")
    @Expose
    private Boolean messageEnabled;

    @SerializedName("message_team")
    @Expose
    private String messageTeam;

    /**
     * Stored as an opaque string; nothing here checks its form.
     */
    @SerializedName("rate_plan_soc")
    @Expose
    private String ratePlanSoc;

    @SerializedName("subscriber_type")
    @Expose
    private String subscriberType;

    @SerializedName("tmo_id_start_date")
    @Expose
    private java.util.Date tmoIdStartDate;

    /**
     * @return The accountStartDate
     */
    public java.util.Date getAccountStartDate() {
        // Returns the stored Date itself, so a caller mutating it changes this object's state too.
        return accountStartDate;
    }

    /**
     * @return The accountStatus
     */
    public String getAccountStatus() {
        return accountStatus;
    }

    /**
     * @return The accountSubType
     */
    public String getAccountSubType() {
        return accountSubType;
    }

    /**
     * @return The accountType
     */
    public String getAccountType() {
        return accountType;
    }

    /**
     * @return The billingEndDate
     */
    public java.util.Date getBillingEndDate() {
        return billingEndDate;
    }

    /**
     * @return The billingStartDate
     */
    public java.util.Date getBillingStartDate() {
        return billingStartDate;
    }

    /**
     * @return The customerType
     */
    public String getCustomerType() {
        return customerType;
    }

    /**
     * @return The isThrottled
     */
    public Boolean getIsThrottled() {
        // May return null; unboxing it directly into a boolean throws NullPointerException.
        return isThrottled;
    }

    /**
     * @return The messageEligibility
     */
    public String getMessageEligibility() {
        return messageEligibility;
    }

    /**
     * @return The messageEnabled
     */
    public Boolean getMessageEnabled() {
        return messageEnabled;
    }

    /**
     * @return The messageTeam
     */
    public String getMessageTeam() {
        return messageTeam;
    }

    /**
     * @return The ratePlanSoc
     */
    public String getRatePlanSoc() {
        return ratePlanSoc;
    }

    /**
     * @return The subscriberType
     */
    public String getSubscriberType() {
        return subscriberType;
    }

    /**
     * @return The tmoIdStartDate
     */
    public java.util.Date getTmoIdStartDate() {
        return tmoIdStartDate;
    }

    /**
     * @param accountStartDate The account_start_date
     */
    public void setAccountStartDate(java.util.Date accountStartDate) {
        // Keeps the caller's Date reference as given, so later changes to that Date show up here.
        this.accountStartDate = accountStartDate;
    }

    /**
     * @param accountStatus The account_status
     */
    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }

    /**
     * @param accountSubType The account_sub_type
     */
    public void setAccountSubType(String accountSubType) {
        this.accountSubType = accountSubType;
    }

    /**
     * @param accountType The account_type
     */
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * @param billingEndDate The billing_end_date
     */
    public void setBillingEndDate(java.util.Date billingEndDate) {
        this.billingEndDate = billingEndDate;
    }

    /**
     * @param billingStartDate The billing_start_date
     */
    public void setBillingStartDate(java.util.Date billingStartDate) {
        this.billingStartDate = billingStartDate;
    }

    /**
     * @param customerType The customer_type
     */
    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    /**
     * @param isThrottled The is_throttled
     */
    public void setIsThrottled(Boolean isThrottled) {
        // Accepts null, which leaves the key out of Gson output by default rather than writing
        // false.
        this.isThrottled = isThrottled;
    }

    /**
     * @param messageEligibility The message_eligibility
     */
    public void setMessageEligibility(String messageEligibility) {
        this.messageEligibility = messageEligibility;
    }

    /**
     * @param messageEnabled The message_enabled
     */
    public void setMessageEnabled(Boolean messageEnabled) {
        this.messageEnabled = messageEnabled;
    }

    /**
     * @param messageTeam The message_team
     */
    public void setMessageTeam(String messageTeam) {
        this.messageTeam = messageTeam;
    }

    /**
     * @param ratePlanSoc The rate_plan_soc
     */
    public void setRatePlanSoc(String ratePlanSoc) {
        this.ratePlanSoc = ratePlanSoc;
    }

    /**
     * @param subscriberType The subscriber_type
     */
    public void setSubscriberType(String subscriberType) {
        this.subscriberType = subscriberType;
    }

    /**
     * @param tmoIdStartDate The tmo_id_start_date
     */
    public void setTmoIdStartDate(java.util.Date tmoIdStartDate) {
        this.tmoIdStartDate = tmoIdStartDate;
    }

    /**
     * @param accountStartDate The accountStartDate
     * @return object
     */
    public SubscriberDetail withAccountStartDate(java.util.Date accountStartDate) {
        // The with methods mutate this instance and return it for chaining; they do not make a
        // copy.
        this.accountStartDate = accountStartDate;
        return this;
    }

    /**
     * @param accountStatus The accountStatus
     * @return object
     */
    public SubscriberDetail withAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
        return this;
    }

    /**
     * @param accountSubType The accountSubType
     * @return object
     */
    public SubscriberDetail withAccountSubType(String accountSubType) {
        this.accountSubType = accountSubType;
        return this;
    }

    /**
     * @param accountType The accountType
     * @return object
     */
    public SubscriberDetail withAccountType(String accountType) {
        this.accountType = accountType;
        return this;
    }

    /**
     * @param billingEndDate The billingEndDate
     * @return object
     */
    public SubscriberDetail withBillingEndDate(java.util.Date billingEndDate) {
        this.billingEndDate = billingEndDate;
        return this;
    }

    /**
     * @param billingStartDate The billingStartDate
     * @return object
     */
    public SubscriberDetail withBillingStartDate(java.util.Date billingStartDate) {
        this.billingStartDate = billingStartDate;
        return this;
    }

    /**
     * @param customerType The customerType
     * @return object
     */
    public SubscriberDetail withCustomerType(String customerType) {
        this.customerType = customerType;
        return this;
    }

    /**
     * @param isThrottled The isThrottled
     * @return object
     */
    public SubscriberDetail withIsThrottled(Boolean isThrottled) {
        this.isThrottled = isThrottled;
        return this;
    }

    /**
     * @param messageEligibility The messageEligibility
     * @return object
     */
    public SubscriberDetail withMessageEligibility(String messageEligibility) {
        this.messageEligibility = messageEligibility;
        return this;
    }

    /**
     * @param messageEnabled The messageEnabled
     * @return object
     */
    public SubscriberDetail withMessageEnabled(Boolean messageEnabled) {
        this.messageEnabled = messageEnabled;
        return this;
    }

    /**
     * @param messageTeam The messageTeam
     * @return object
     */
    public SubscriberDetail withMessageTeam(String messageTeam) {
        this.messageTeam = messageTeam;
        return this;
    }

    /**
     * @param ratePlanSoc The ratePlanSoc
     * @return object
     */
    public SubscriberDetail withRatePlanSoc(String ratePlanSoc) {
        this.ratePlanSoc = ratePlanSoc;
        return this;
    }

    /**
     * @param subscriberType The subscriberType
     * @return object
     */
    public SubscriberDetail withSubscriberType(String subscriberType) {
        this.subscriberType = subscriberType;
        return this;
    }

    /**
     * @param tmoIdStartDate The tmoIdStartDate
     * @return object
     */
    public SubscriberDetail withTmoIdStartDate(java.util.Date tmoIdStartDate) {
        this.tmoIdStartDate = tmoIdStartDate;
        return this;
    }
}
