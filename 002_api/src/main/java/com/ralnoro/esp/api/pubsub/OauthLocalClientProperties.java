package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class OauthLocalClientProperties {
	private String token;
	private String token_file;
	private String token_url;
	
	public String getToken() {return this.token;}
	public void setToken(String token) {this.token = token;}
	public String getToken_file() {return token_file;}
	public void setToken_file(String token_file) {this.token_file = token_file;}
	public String getToken_url() {return token_url;}
	public void setToken_url(String token_url) {this.token_url = token_url;}
	
}	// end oauth_local : client
