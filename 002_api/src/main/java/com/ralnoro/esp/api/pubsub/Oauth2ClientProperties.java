package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class Oauth2ClientProperties {
	private String server_url;
	private GrantTypes grant_types;
	private String token_cache;
	
	public String getServer_url() {return this.server_url;}
	public void setServer_url(String server_url) {this.server_url = server_url;}
	public GrantTypes getGrant_types() {return grant_types;}
	public void setGrant_types(GrantTypes grant_types) {this.grant_types = grant_types;}
	public String getToken_cache() {return token_cache;}
	public void setToken_cache(String token_cache) {this.token_cache = token_cache;}
}
