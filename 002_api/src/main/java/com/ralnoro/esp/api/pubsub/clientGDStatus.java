package com.ralnoro.esp.api.pubsub;

public enum  clientGDStatus {
	
	esp_GD_READY,	// publisher has all needed connections and is fully enabled
	esp_GD_ACK,		// event published to a subscriber
	esp_GD_NACK 	// event not published to all connections
}
