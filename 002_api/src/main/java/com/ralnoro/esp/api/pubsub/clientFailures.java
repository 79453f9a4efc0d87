/*
 * Failure kinds passed to the error callback; NONE reports success.
 */
package com.ralnoro.esp.api.pubsub;

public enum clientFailures {
	pubsubFail_APIFAIL,
	pubsubFail_THREADFAIL,
	pubsubFail_SERVERDISCONNECT,
	pubsubFail_NONE
}
