package com.ralnoro.esp.api.pubsub;

/** dfESPGDPubServerThread runs the guaranteed delivery publisher server of a client.
 * Like other threads this object is not intended to be made visible or available to applications.
 */

class dfESPGDPubServerThread implements Runnable {
    private final dfESPclient _client;
	
    dfESPGDPubServerThread(dfESPclient client) {
        _client = client;
    }
    
    @Override
    public void run() {
    	_client.GDPubServer();
    }
}
