package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class OauthLocalProperties {
	private OauthLocalClientProperties client;
	public OauthLocalClientProperties getClient() {return this.client;}
	public void setClient(OauthLocalClientProperties client) {this.client = client;}
}	// end oauth_local
