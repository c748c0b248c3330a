package com.velledex.agent.messaging.model;

/**
 * Represents the methods used to bill the user for their product subscription.
 */
public enum ProductBillingMethod {
    /**
     * Arguments are value, hasSubscriberId and selectionOrder. Constants are stored in headers by
     * name, so renaming one breaks existing values.
     */
    UNKNOWN(0, false, 1000),
    SPRINT_PREMIUM_SERVICE(1, true, 100),
    SPRINT_BOKU_SERVICE(2, false, 900),
    GOOGLE_PLAY_STORE(3, false, 200),
    ITUNES(4, false, 300),
    SPRINT_PREMIUM_SERVICE_IOS(5, true, 250),
    DEPRECATED(6, false, 1100),
    ;

    private final int value;
    private final boolean hasSubscriberId;
    private final int selectionOrder;

    ProductBillingMethod(int value,  boolean hasSubscriberId, int selectionOrder) {
        this.value = value;
        this.hasSubscriberId = hasSubscriberId;
        this.selectionOrder = selectionOrder;
    }

    /**
     * @return true if this billing method is associated with a subscriber ID.
     */
    public boolean hasSubscriberId() {
        return hasSubscriberId;
    }

    /**
     * @return the selection order of this billing method.
     */
    public int getSelectionOrder() {
        return selectionOrder;
    }


}
