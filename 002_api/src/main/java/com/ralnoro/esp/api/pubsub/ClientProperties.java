package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class ClientProperties {
	private String auth;
	private String ca_cert_file;
	private String trust_selfsigned;
	
	public String getAuth() {return this.auth;}
	public void setAuth(String auth) {this.auth = auth;}
	public String getCa_cert_file() {return ca_cert_file;}
	public void setCa_cert_file(String ca_cert_file) {this.ca_cert_file = ca_cert_file;}
	public String getTrust_selfsigned() {return trust_selfsigned;}
	public void setTrust_selfsigned(String trust_selfsigned) {this.trust_selfsigned = trust_selfsigned;}	
}
