package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class Oauth2ServerProperties {
	private String check_token_endpoint;
	public String getCheck_token_endpoint() {return this.check_token_endpoint;}
	public void setCheck_token_endpoint(String check_token_endpoint) {this.check_token_endpoint = check_token_endpoint;}	
}
