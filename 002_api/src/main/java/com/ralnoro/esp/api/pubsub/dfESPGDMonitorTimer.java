package com.ralnoro.esp.api.pubsub;

import java.util.TimerTask;

/** dfESPGDMonitorTimer is a timer task used by a guaranteed delivery client; it
 * periodically calls back into the client's GD monitor.  Like other threads this object is not intended to
 * be made visible or available to applications.
 */

class dfESPGDMonitorTimer extends TimerTask {
	private final dfESPclient _client;

	dfESPGDMonitorTimer(dfESPclient client) {
		_client = client;
	}
	
	@Override
	public void run() {
		_client.GDMonitorTimer();
	}
}
