/*
 * Holds the oauth2 block of security-properties.yml for Jackson to fill: client_id and
 * client_secret as strings, plus nested client and server objects. Unknown keys are ignored, and
 * null fields are left out when written. As a result, a block with only some keys still binds.
 */
package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class Oauth2Properties {
	private String client_id;
	private String client_secret;
	private Oauth2ClientProperties client;
	private Oauth2ServerProperties server;
	
	public String getClient_id() {return this.client_id;}
	public void setClient_id(String client_id) {this.client_id = client_id;}
	public String getClient_secret() {return this.client_secret;}
	public void setClient_secret(String client_secret) {this.client_secret = client_secret;}
	public Oauth2ClientProperties getClient() {return this.client;}
	public void setClient(Oauth2ClientProperties client) {this.client = client;}
	public Oauth2ServerProperties getServer() {return this.server;}
	public void setServer(Oauth2ServerProperties server) {this.server = server;}
}
