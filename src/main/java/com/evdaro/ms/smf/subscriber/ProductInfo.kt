package com.evdaro.ms.smf.subscriber

/**
 * @param productId - The ID of the Product.
 * @param productName - The name of the Product.
 * @param productCategory - The category of the Product.
 * @param settlementId - The settlement ID of the Product.
 */
class ProductInfo(
    val productId: String,
    val productName: String,
    val productCategory: String,
    val settlementId: String
)
