package com.velledex.agent.messaging.model;

/**
 * A client's product licence: the payload class of its control-message methods.
 */
public class ProductLicenseForClient {
}
