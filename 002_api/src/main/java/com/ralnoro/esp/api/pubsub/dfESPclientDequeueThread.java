package com.ralnoro.esp.api.pubsub;

/** dfESPclientDequeueThread dequeues the client's event blocks on a separate thread
 * so the application does not block on them.
 * Like other threads this object is not intended to be made visible or available to applications.
 */

class dfESPclientDequeueThread implements Runnable {
    private final dfESPclient _client;
	
    dfESPclientDequeueThread(dfESPclient client) {
        _client = client;
    }
    
    @Override
    public void run() {
    	_client.dequeueEventBlocks();
    }
}
