package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class ServerProperties {
	private String auth;
	private String server_cert_file;
	private String passphrase;
	
	public String getAuth() {return auth;}
	public void setAuth(String auth) {this.auth = auth;}
	public String getServer_cert_file() {return server_cert_file;}
	public void setServer_cert_file(String server_cert_file) {this.server_cert_file = server_cert_file;}
	public String getPassphrase() {return passphrase;}
	public void setPassphrase(String passphrase) {this.passphrase = passphrase;}
}
