package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson binding for part of the security configuration.
 * This is an internal class and does not have public access.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

class SaslogonProperties {
	private SaslogonClientProperties client;
	private SaslogonServerProperties server;
	public SaslogonClientProperties getClient() {return this.client;}
	public void setClient(SaslogonClientProperties client) {this.client = client;}
	public SaslogonServerProperties getServer() {return this.server;}
	public void setServer(SaslogonServerProperties server) {this.server = server;}
}
