package com.velledex.agent.messaging.model;

import java.util.Date;

/**
 * A product of the console's catalogue (getProducts reply), stored locally by ProductDao.
 */
public class ProductForClient {

    private long oid;
    private String productId;
    private String productName;
    private String shortDescription;
    private String longDescription;
    private String termsAndConditions;
    private String productCategory;
    private Date createDate;
    private Date updateDate;
    private ProductBillingMethod productBillingMethod;

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public void setProductCategory(String productCategory) {
        this.productCategory = productCategory;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public ProductBillingMethod getProductBillingMethod() {
        return productBillingMethod;
    }

    public void setProductBillingMethod(ProductBillingMethod productBillingMethod) {
        this.productBillingMethod = productBillingMethod;
    }

    /** A product is usable when it names its id and how it is billed. */
    public boolean productIsValid() {
        return productId != null && !productId.isEmpty() && productBillingMethod != null;
    }
}
