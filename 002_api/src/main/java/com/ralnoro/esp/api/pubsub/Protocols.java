/*
 * Jackson binding for the security section, with one nested object per protocol (oauth2, saslogon,
 * kerberos, oauth_local, client, server) and two SSL switches. Unknown keys are ignored on read
 * and null fields are left out on write, so any subsection may be missing and its getter then
 * returns null; callers must check each level before going deeper.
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

class Protocols {
	private Oauth2Properties oauth2;
	private SaslogonProperties saslogon;
	private KerberosProperties kerberos;
	/**
	 * Jackson takes the property name from getOauth_local/setOauth_local, so the underscore is
	 * part of the expected key "oauth_local".
	 */
	private OauthLocalProperties oauth_local;
	private ClientProperties client;
	private ServerProperties server;
	/**
	 * Both SSL switches are kept as the raw string from the configuration, so whoever reads them
	 * decides which text means enabled.
	 */
	private String pubsub_ssl_enabled;
	private String http_ssl_enabled;
	
	public SaslogonProperties getSaslogon() {return this.saslogon;}
	public void setSaslogon(SaslogonProperties saslogon) {this.saslogon = saslogon;}
	public KerberosProperties getKerberos() {return kerberos;}
	public void setKerberos(KerberosProperties kerberos) {this.kerberos = kerberos;}
	public OauthLocalProperties getOauth_local() {return oauth_local;}
	public void setOauth_local(OauthLocalProperties oauth_local) {this.oauth_local = oauth_local;}
	public ServerProperties getServer() {return server;}
	public void setServer(ServerProperties server) {this.server = server;}
	public ClientProperties getClient() {return client;}
	public void setClient(ClientProperties client) {this.client = client;}
	public String getPubsub_ssl_enabled() {return pubsub_ssl_enabled;}
	public void setPubsub_ssl_enabled(String pubsub_ssl_enabled) {this.pubsub_ssl_enabled = pubsub_ssl_enabled;}
	public String getHttp_ssl_enabled() {return http_ssl_enabled;}
	public void setHttp_ssl_enabled(String http_ssl_enabled) {this.http_ssl_enabled = http_ssl_enabled;}
	public Oauth2Properties getOauth2() {return oauth2;}
	public void setOauth2(Oauth2Properties oauth2) {this.oauth2 = oauth2;}
}
