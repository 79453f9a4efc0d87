package com.ralnoro.esp.api.pubsub;

/** dfESPclientConnThread handles the client connection: a publisher dequeues and writes
 * its event blocks, a subscriber reads event blocks from the remote host.  This is done
 * to avoid blocking the application on socket reads or writes.
 * Like other threads this object is not intended to be made visible or available to applications.
 */

class dfESPclientConnThread implements Runnable {
    private final dfESPclient _client;
	
    dfESPclientConnThread(dfESPclient client) {
        _client = client;
    }
    
    @Override
    public void run() {
    	if(_client._publisher)
    		_client.dequeueEventBlocks();
    	else
       		_client._readerWriter.reader();

    }
}
