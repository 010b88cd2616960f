package com.paypal.android.sdk.payments;

import java.io.Serializable;

/**
 * Stand-in for the PayPal SDK's PayPalConfiguration: the environment and client id handed to the
 * payment screen.
 */
public class PayPalConfiguration implements Serializable {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";

    private String environment;
    private String clientId;

    public PayPalConfiguration environment(String environment) {
        this.environment = environment;
        return this;
    }

    public PayPalConfiguration clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }
}
