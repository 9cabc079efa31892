package com.ge.dspmicro.cloud.gateway.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The messages of the cloud gateway, from CloudGatewayResources.properties.
 */
public final class CloudGatewayResources {

    private static final CloudGatewayResources INSTANCE = new CloudGatewayResources();

    private final ResourceBundle bundle = ResourceBundle.getBundle(CloudGatewayResources.class.getName(),
            Locale.getDefault(), CloudGatewayResources.class.getClassLoader());

    public static CloudGatewayResources getInstance() {
        return INSTANCE;
    }

    /** @return the message of the key with its arguments filled in */
    public String getString(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
