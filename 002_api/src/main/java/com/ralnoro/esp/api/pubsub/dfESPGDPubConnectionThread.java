package com.ralnoro.esp.api.pubsub;

import java.net.Socket;

/** dfESPGDPubConnectionThread is a wrapper thread object that joins
 * a client connection socket to the dfESPclient. Like other threads
 * this object is not intended to be accessed by applications.
 */

class dfESPGDPubConnectionThread implements Runnable {
    private final dfESPclient _client;
	private final Socket _clientSocket;
	
    dfESPGDPubConnectionThread(dfESPclient client, Socket clientSocket) {
        _client = client;
        _clientSocket = clientSocket;
    }
    
    @Override
    public void run() {
    	_client.GDPubConnection(_clientSocket);
    }
}
