package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class GrantTypes {
	private PasswordProperties password;
	private String client_credentials;
	public PasswordProperties getPassword() {return this.password;}
	public void setPassword(PasswordProperties password) {this.password = password;}
	public String getClient_credentials() {return client_credentials;}
	public void setClient_credentials(String client_credentials) {this.client_credentials = client_credentials;}
}
