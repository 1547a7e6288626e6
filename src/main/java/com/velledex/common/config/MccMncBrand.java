/*
 * Plain holder for one brand entry: brand, gid1, mccmnc and prEmail strings, reachable both as
 * public fields and through getters and setters. validate() accepts any values, including null.
 */
package com.velledex.common.config;

public class MccMncBrand implements MoboConfigBase {

	public String brand;
	public String gid1;
	public String mccmnc;
	public String prEmail;

	public String getBrand() {
	    return brand;
    }
	public String getGid1() {
		return gid1;
	}
	public String getMccmnc() {
		return mccmnc;
	}
	public String getPrEmail() {
	    return prEmail;
    }
	public void setBrand( String brand ) {
        this.brand = brand;
    }
	public void setGid1( String gid1 ) {
        this.gid1 = gid1;
    }
	public void setMccmnc( String mccmnc ) {
        this.mccmnc = mccmnc;
    }
    public void setPrEmail( String prEmail ) {
        this.prEmail = prEmail;
    }
    @Override
    public void validate() throws IllegalArgumentException {
	}
}
