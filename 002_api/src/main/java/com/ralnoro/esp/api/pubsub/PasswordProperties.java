package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class PasswordProperties {
	private String username;
	private String password;
	
	public String getUsername() {return this.username;}
	public void setUsername(String username) {this.username = username;}
	public String getPassword() {return this.password;}
	public void setPassword(String password) {this.password = password;}
}
