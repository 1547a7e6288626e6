/*
 * A single product category constant with no extra data.
 */
package com.velledex.utilities;

public enum ProductCategory {

	SECURE_WIFI;
}
