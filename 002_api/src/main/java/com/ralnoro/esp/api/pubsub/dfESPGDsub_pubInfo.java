package com.ralnoro.esp.api.pubsub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/** dfESPGDsub_pubInfo is used only in a subscriber with guaranteed delivery enabled; this
 * object is associated with a single host/port entry of a publisher.
 */

public class dfESPGDsub_pubInfo {
	String _host;
	String _port;
	Socket _pubSocket;
    DataOutputStream _socketOut;	// publisher ack stream
    DataInputStream _socketIn;		// publisher input stream
    boolean _needByteSwap;          // Is the byte stream little endian?
	long _secsElapsed;
	int _retries;
	
	dfESPGDsub_pubInfo(String host, String port) {
		_host = host;
		_port = port;
		_pubSocket = null;
	    _socketOut = null;	
	    _socketIn = null;
	    _needByteSwap = false;
		_secsElapsed = 0;
		_retries = 0;
	}
	
	
}
