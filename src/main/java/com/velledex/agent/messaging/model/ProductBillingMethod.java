package com.velledex.agent.messaging.model;

/**
 * How a product is billed. Callers switch on the ordinal (ProductManager.getBillingMethodCode,
 * GoogleBillingProviderFactory: 3 = Google Play, ProductBillingFactory: 1 and 7 = carrier
 * purchase handler, 9 = DISH). A lower selection order is preferred when several methods return
 * licences; UNKNOWN ranks last.
 */
public enum ProductBillingMethod {
    UNKNOWN(100),
    SPRINT_PREMIUM_SERVICE(1),
    ITUNES(11),
    GOOGLE_PLAY_STORE(10),
    SPRINT_PREMIUM_SERVICE_IOS(4),
    TMO_PREMIUM_SERVICE_IOS(5),
    RESERVED_6(99),
    TMO_PREMIUM_SERVICE(2),
    DISH_PREMIUM_SERVICE_IOS(6),
    DISH_PREMIUM_SERVICE(3);

    private final int selectionOrder;

    ProductBillingMethod(int selectionOrder) {
        this.selectionOrder = selectionOrder;
    }

    public int getSelectionOrder() {
        return selectionOrder;
    }
}
