package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class SaslogonServerProperties {
	private String server_url;
	private String ca_cert;
	private String trust_selfsigned;
	
	public String getServer_url() {return this.server_url;}
	public void setServer_url(String server_url) {this.server_url = server_url;}
	public String getCa_cert() {return this.ca_cert;}
	public void setCa_cert(String ca_cert) {this.ca_cert = ca_cert;}	
	public String getTrust_selfsigned() {return this.trust_selfsigned;}
	public void setTrust_selfsigned(String trust_selfsigned) {this.trust_selfsigned = trust_selfsigned;}
}
