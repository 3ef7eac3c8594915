/*
 * Fixed values for every request object built on this class; the fields are private and have no
 * accessors, so subclasses cannot change them.
 */
package com.valdanex.EHealthpay.network.model;

public class BaseVO {
	private String client_secret = "CLIENT_SECRET_PLACEHOLDER";
	private String client_id = "CLIENT_ID_PLACEHOLDER";
	private String cmd = "android";
	private String type = "json";
	private String version = "1.0";
	private String UUID = "xxxxxxxxxxxxxxxx";
}
