package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

/**
 *  Root of the security configuration, holding the "security" entry.
 */
public class securityProperty {
	
	private Protocols security;
	
	/**
	 * @return the security protocol settings
	 */
	public Protocols getSecurity() {return this.security;}
	public void setSecurity(Protocols security) {this.security = security;}
		
}
